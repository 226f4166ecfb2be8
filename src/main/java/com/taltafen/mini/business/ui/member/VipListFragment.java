/*
 * Lists members loaded page by page through a PagedMemberLoader and filters them by the text typed
 * in the box. Tapping a member either hands it back to the calling activity or opens its detail
 * page, depending on an action read from the host intent. onAttach builds the adapter and loader
 * and registers MessageHandler with the loader, whose messages drive the spinner, the empty text
 * and the list refresh. onResume, the refresh button and what-2 messages re-query through reload.
 * Scrolling to the bottom requests the next page, and the footer stays only while the loader state
 * is not 5.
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
import com.taltafen.mini.business.loader.PagedMemberLoader;
import com.taltafen.mini.business.a.b.MemberBindInfo;
import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.BottomScrollListener;

import java.util.ArrayList;

public class VipListFragment extends BaseFragment implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener {

    private final static String TAG = VipListFragment.class.getSimpleName();
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * fragment, so loader messages are handled on that thread.
     */
    final MessageHandler messageHandler = new MessageHandler();
    final Handler handler = new Handler();
    private Activity activity;
    private Context context;
    private ListView listView;
    private View footerView;
    private TextView emptyView;
    private EditText filterEdit;
    private MemberListAdapter adapter;
    private PagedMemberLoader loader;
    /**
     * From "extra_action", default 1. A value of 2 returns the tapped member, 3 opens its detail
     * page, and any other value ignores taps.
     */
    private int action;
    private ImageButton refreshButton;
    /**
     * Stays empty unless the intent has non-empty "extra_query_text"; it seeds both the loader and
     * the filter box.
     */
    private String queryText = "";


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // activity, context, adapter and loader are set only inside this branch.
        final Intent intent = activity.getIntent();
        if (intent != null) {
            final String text = intent.getStringExtra("extra_query_text");
            if (!TextUtils.isEmpty(text)) {
                queryText = text;
            }
            action = intent.getIntExtra("extra_action", 1);
            this.activity = activity;
            this.context = this.activity.getApplicationContext();
            adapter = new MemberListAdapter(context);

            loader = new PagedMemberLoader(this.activity, queryText);
            // Removed again in onDestroy.
            loader.addListener(messageHandler, 1);

            // Makes onCreateView call onShow as soon as the views exist.
            visible = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (loader != null) {
            // Unregisters so the loader stops sending messages to this fragment's handler after it
            // is destroyed.
            loader.removeListener(messageHandler);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vip_list, container, false);
        initViews(v);

        // Set before onShow so its viewCreated check passes and the list fills at once.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // Cleared so later onShow calls skip refreshList while no views exist.
        viewCreated = false;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-queries from the first page with the text now in the box; onCreateView
        // has run by then, so filterEdit exists.
        reload(true);
    }

    @Override
    public void onShow() {
        super.onShow();
        // if views are created, show the list now
        if (viewCreated) {
            refreshList();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View v) {
        final ActionBar actionBar = (ActionBar) v.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity hostActivity = getActivity();
                if (hostActivity != null) {
                    hostActivity.finish();
                    // Called right after finish so the exit animation applies to this transition.
                    hostActivity.overridePendingTransition(R.anim.in_from_left, R.anim
                            .out_to_right);
                }
            }
        });
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                reload(true);
            }
        });

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused; refreshList removes it and adds it back as the loader state
        // needs.
        footerView = inflater.inflate(R.layout.view_load_more, null);

        listView = (ListView) v.findViewById(android.R.id.list);
        emptyView = (TextView) v.findViewById(R.id.list_empty_view);
        // Shown whenever the adapter count is 0; handleState changes its text.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        final BottomScrollListener listener = new BottomScrollListener();
        listView.setOnScrollListener(listener);
        listener.setLoadMoreListener(new BottomScrollListener.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // state 5: no further pages to load
                if (5 != loader.getState()) {
                    loader.loadNextPage();
                }
            }
        });

        filterEdit = (EditText) v.findViewById(R.id.filter_edit_text);
        // Text is set before the watcher is added, so the initial query does not fire setKeywords.
        filterEdit.setText(queryText);
        filterEdit.addTextChangedListener(this);

        // Only actions 2 and 3 change the title; any other action keeps the layout's title.
        switch (action) {
            case 2:
                actionBar.titleView.setText("请选择要绑定的会员");
                break;
            case 3:
                actionBar.titleView.setText("请选择要充值的会员");
                break;
            default:
                break;
        }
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
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Null for the footer row or any position past the list, so such taps do nothing.
        MemberInfo2 item = adapter.getMember(position);
        if (item != null) {
            switch (action) {
                case 2: {
                    selectMember(item);
                    break;
                }
                case 3: {
                    // The detail page gets raw parcel bytes under extra_data, so it must read the
                    // fields in the order writeToParcel wrote them.
                    MemberBindInfo parcelable = new MemberBindInfo();
                    // Only card number, category, phone and name are copied; the detail page gets
                    // no other member field.
                    parcelable.cardNum = item.cardNum;
                    parcelable.categoryName = item.categoryName;
                    parcelable.phoneNum = item.phone;
                    parcelable.name = item.name;

                    final Parcel parcel = Parcel.obtain();
                    parcelable.writeToParcel(parcel);
                    parcel.setDataPosition(0);

                    final Intent detailIntent = new Intent(activity, SmartFragmentActivity.class);
                    detailIntent.putExtra("extra_fragment_class_name",
                            VipDetailFragment.class.getName());
                    detailIntent.putExtra("extra_data", parcel.marshall());
                    // marshall has already copied the bytes out, so the parcel can be recycled
                    // before the activity starts.
                    parcel.recycle();
                    activity.startActivity(detailIntent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void selectMember(MemberInfo2 member) {
        final Parcel parcel = Parcel.obtain();
        // The whole member goes out as raw parcel bytes under "extra_vip_info"; the receiver must
        // unmarshall them and read in MemberInfo2's write order.
        member.writeToParcel(parcel);
        parcel.setDataPosition(0);
        Intent intent = new Intent();
        intent.putExtra("extra_vip_info", parcel.marshall());
        parcel.recycle();
        // setResult has to come before finish for the result to reach the caller.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }


    public void refreshList() {
        // The adapter keeps this same list, so later changes the loader makes to it show on the
        // next notifyDataSetChanged.
        ArrayList<MemberInfo2> members = loader.getFilteredMembers();

        adapter.setMembers(members);
        adapter.notifyDataSetChanged();

        try {
            // Removing first keeps at most one footer; it is added back only while the state is
            // not 5.
            listView.removeFooterView(footerView);
            if (loader.getState() != 5) {
                listView.addFooterView(footerView);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit passes the full box text to the loader; the loader decides how to filter.
        loader.setKeywords(editable.toString());
    }


    private void reload(boolean firstPage) {
        // firstPage is true from resume and the refresh button, and false from what-2 messages.
        loader.setQuery(filterEdit.getText().toString(), firstPage);
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 1 carries a loader state in arg1; what 2 re-queries with firstPage false.
                case 1: {
                    handleState(msg);
                    break;
                }
                case 2: {
                    reload(false);
                    break;
                }
                default: {
                }
            }
        }

        private void handleState(Message msg) {
            switch (msg.arg1) {
                case 1: {
                    // State 1 starts the refresh icon spinning and puts loading text in the empty
                    // view.
                    refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim
                            .rotate_circle));
                    emptyView.setText("正在加载中...");
                    break;
                }
                case 2:
                // States 2 and 3 only redraw the list and leave any spin running.
                case 3: {
                    refreshList();
                    break;
                }
                case 4: {
                    // State 4 stops the spin, sets the empty text and redraws. If obj is a Result
                    // whose statusCode is not 200, its handleError runs with the host activity,
                    // which is skipped when the fragment is detached.
                    refreshButton.clearAnimation();
                    emptyView.setText("无");
                    refreshList();
                    final FragmentActivity activity = getActivity();
                    if (activity != null && msg.obj instanceof Result) {
                        Result result = (Result) msg.obj;
                        if (result.statusCode != 200) {
                            result.handleError(activity);
                        }
                    }
                    break;
                }
                default:
            }
        }
    }
}
