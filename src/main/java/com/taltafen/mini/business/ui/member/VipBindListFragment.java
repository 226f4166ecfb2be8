/*
 * Lists members from a MemberQueryLoader, starting from a query passed in the intent and narrowed
 * as the user types. The loader reports progress to LoadMessageHandler, whose events refresh the
 * adapter, toggle the load-more footer, spin the refresh button and surface request errors.
 * Scrolling to the bottom pulls the next page. A tapped member is either returned to the calling
 * activity as marshalled bytes or opened in VipDetailFragment, depending on the "extra_action"
 * value.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.MemberBindInfo;
import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.business.loader.MemberQueryLoader;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.BottomScrollListener;

import java.util.ArrayList;

public class VipBindListFragment extends BaseFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = VipBindListFragment.class.getSimpleName();
    private Context context;
    private Activity activity;
    private MemberBindAdapter adapter;
    private EditText filterEdit;
    private ListView listView;
    private ImageButton refreshButton;
    private TextView emptyView;
    private View loadMoreView;
    private MemberQueryLoader loader;
    final Handler handler = new Handler();
    /**
     * Registered with the loader in onAttach under what code 1 and removed in onDestroy, so loader
     * events arrive here.
     */
    final LoadMessageHandler messageHandler = new LoadMessageHandler();
    /**
     * From "extra_action", default 1; onItemClick only acts on 2 and 3.
     */
    private int action;
    /**
     * Initial search text; it stays "" unless the intent carries a non-empty "extra_query_text".
     */
    private String query = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Intent intent = activity.getIntent();
        if (intent != null) {
            String queryText = intent.getStringExtra("extra_query_text");
            if (!TextUtils.isEmpty(queryText)) {
                query = queryText;
            }
            action = intent.getIntExtra("extra_action", 1);
            this.activity = activity;
            this.context = activity.getApplicationContext();
            adapter = new MemberBindAdapter(context);
            loader = new MemberQueryLoader(this.activity, query);
            loader.addListener(messageHandler, 1);
            // Marks the fragment visible so onCreateView calls onShow, which fills the list from
            // whatever the loader already holds.
            visible = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the loader from posting to this handler after the fragment is
        // destroyed.
        if (loader != null) {
            loader.removeListener(messageHandler);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vip_bind_we_chat_list, container, false);
        initViews(v);
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads with resetData true using the current filter text, e.g. after coming
        // back from VipDetailFragment.
        loadMembers(true);
    }

    @Override
    public void onShow() {
        super.onShow();
        // refreshList touches listView, so it only runs once the views exist.
        if (viewCreated) {
            refreshList();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View v) {
        ActionBar actionBar = (ActionBar) v.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMembers(true);
            }
        });

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The load-more footer is inflated once here; refreshList adds or removes it.
        loadMoreView = inflater.inflate(R.layout.view_load_more, null);
        listView = (ListView) v.findViewById(android.R.id.list);
        emptyView = (TextView) v.findViewById(R.id.list_empty_view);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        BottomScrollListener listener = new BottomScrollListener();
        listView.setOnScrollListener(listener);
        listener.setLoadMoreListener(new BottomScrollListener.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // At the bottom of the list the next page is requested unless the loader's state
                // is 5, the same state in which refreshList leaves the footer out.
                if (5 != loader.getState()) {
                    loader.loadNextPage();
                }
            }
        });
        filterEdit = (EditText) v.findViewById(R.id.filter_edit_text);
        // The query is set before the watcher is attached, so this initial text does not reach
        // afterTextChanged and setKeywords.
        filterEdit.setText(query);
        filterEdit.addTextChangedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MemberInfo2 member = adapter.getMember(position);
        if (member != null) {
            // Action 2 returns the member to the caller, action 3 opens its details, and any other
            // value ignores the tap.
            switch (action) {
                case 2:
                    finishWithMember(member);
                    break;
                case 3:

                    // Builds the same MemberBindInfo fields that the add-card page sends after
                    // creating a member, marshalled as "extra_data" for VipDetailFragment.
                    MemberBindInfo memberBindInfo = new MemberBindInfo();
                    memberBindInfo.cardNum = member.cardNum;//会员卡号
                    memberBindInfo.categoryName = member.categoryName;//会员卡类型
                    memberBindInfo.phoneNum = member.phone;//手机号
                    memberBindInfo.name = member.name;//客户姓名
                    memberBindInfo.remark = member.remark;//备注
                    Parcel parcel = Parcel.obtain();
                    memberBindInfo.writeToParcel(parcel);
                    parcel.setDataPosition(0);
                    Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", VipDetailFragment.class.getName());
                    intent.putExtra("extra_data", parcel.marshall());
                    parcel.recycle();
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
            }
        }
    }

    private void finishWithMember(MemberInfo2 member) {
        // The member travels as raw Parcel bytes in "extra_vip_info": the Parcel is rewound and
        // marshalled before recycle, so a reader has to unmarshall and rewind the same way.
        Parcel parcel = Parcel.obtain();
        member.writeToParcel(parcel);
        parcel.setDataPosition(0);
        Intent intent = new Intent();
        intent.putExtra("extra_vip_info", parcel.marshall());
        parcel.recycle();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void refreshList() {
        ArrayList<MemberInfo2> members = loader.getFilteredMembers();
        adapter.setMembers(members);
        adapter.notifyDataSetChanged();
        try {
            // The footer is removed before it may be added again, so it never appears twice;
            // exceptions from either footer call are ignored, so the member list update above
            // still stands.
            listView.removeFooterView(loadMoreView);
            if (5 != loader.getState()) {
                listView.addFooterView(loadMoreView);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit passes the full text to setKeywords; a reload through setQuery happens only on
        // resume, the refresh button or a what 2 message.
        loader.setKeywords(s.toString());
    }

    private void loadMembers(boolean resetData) {
        // resetData is true for resume and the refresh button and false when a what 2 message asks
        // for a load.
        loader.setQuery(filterEdit.getText().toString(), resetData);
    }

    class LoadMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // what 1 carries a loader event in arg1; what 2 asks for a load without reset.
            switch (msg.what) {
                case 1:
                    handleEvent(msg);
                    break;
                case 2:
                    loadMembers(false);
                    break;
            }
        }

        private void handleEvent(Message msg) {
            switch (msg.arg1) {
                // Event 1 starts the spin and shows loading text in the empty view; 2 and 3 only
                // refresh the list; 4 stops the spin, sets the empty text to "无", refreshes, and
                // when obj is a Result with a status other than 200 lets it report the error.
                case 1:
                    refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_circle));
                    emptyView.setText("正在加载中...");
                    break;
                case 2:
                case 3:
                    refreshList();
                    break;
                case 4:
                    refreshButton.clearAnimation();
                    emptyView.setText("无");
                    refreshList();
                    FragmentActivity activity = getActivity();
                    if (activity != null && msg.obj instanceof Result) {
                        Result result = (Result) msg.obj;
                        if (result.statusCode != 200) {
                            result.handleError(activity);
                        }
                    }
                    break;
            }
        }
    }
}
