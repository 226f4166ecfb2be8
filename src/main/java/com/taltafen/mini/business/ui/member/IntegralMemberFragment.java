/*
 * Lists car members with their scores, fed by a CarMemberLoader that loads pages and filters them
 * by the search box text. The loader reports progress to uiHandler as what=1 messages whose arg1
 * is the stage. handleLoadState animates the refresh button, sets the empty text and redraws the
 * list from getFilteredMembers. While the loader's state is not 5, a load-more footer stays below
 * the list and reaching the bottom asks for the next page. Tapping a member opens
 * SmartFragmentActivity hosting RedeemFragment with that member as JSON.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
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
import com.taltafen.mini.business.loader.CarMemberLoader;
import com.taltafen.mini.business.a.b.CarMember;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.BottomScrollListener;
import com.google.gson.Gson;

import java.util.ArrayList;

public class IntegralMemberFragment extends BaseFragment implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = IntegralMemberFragment.class.getSimpleName();

    /**
     * Registered with the loader in onAttach and removed in onDestroy. It handles what=1 (load
     * stage) and what=2 (reload with searchNew false).
     */
    final MessageHandler uiHandler = new MessageHandler();

    final Handler handler = new Handler();

    private Activity activity;

    private Context appContext;

    private ImageButton refreshButton;

    private ListView listView;

    private View footerView;

    private TextView emptyView;

    private CarMemberLoader memberLoader;

    private EditText searchEdit;

    private IntegralMemberAdapter adapter;

    /**
     * Starting keyword for both the loader and the search box. Later typing goes to the loader
     * through afterTextChanged and never updates this field.
     */
    private String filterText = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Setup runs only when the activity has an intent. The rest of the fragment relies on
        // activity, adapter and memberLoader being set here.
        if (activity.getIntent() != null) {
            this.activity = activity;
            this.appContext = activity.getApplicationContext();
            this.adapter = new IntegralMemberAdapter(appContext);
            this.memberLoader = new CarMemberLoader(this.activity, this.filterText);
            memberLoader.addListener(uiHandler, 1);
            // Forcing visible to true makes onCreateView call onShow, so the list is filled as
            // soon as the view exists.
            this.visible = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (this.memberLoader != null) {
            memberLoader.removeListener(uiHandler);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_integral_member_list, container, false);
        bindViews(view);
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the current search text on every resume. This needs searchEdit, so it
        // relies on onCreateView having run first.
        loadMembers(true);
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            refreshList();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void bindViews(View view) {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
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
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMembers(true);
                    }
                }
        );
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. refreshList adds and removes it depending on the loader
        // state.
        this.footerView = inflater.inflate(R.layout.view_load_more, null);
        this.listView = (ListView) view.findViewById(android.R.id.list);
        this.emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        this.listView.setEmptyView(emptyView);
        this.listView.setOnItemClickListener(this);
        this.listView.setAdapter(this.adapter);
        BottomScrollListener scrollListener = new BottomScrollListener();
        listView.setOnScrollListener(scrollListener);
        scrollListener.setLoadMoreListener(new BottomScrollListener.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                //如果还没有查询完全部，则继续查询
                if (5 != memberLoader.getState()) {
                    memberLoader.loadNextPage();
                }
            }
        });
        searchEdit = (EditText) view.findViewById(R.id.filter_edit_text);
        searchEdit.setText(this.filterText);
        searchEdit.addTextChangedListener(this);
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
        if (v == null) return;
        switch (v.getId()) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click on the footer row has position equal to the item count, so getItemAt returns
        // null and the click is ignored.
        if (adapter.getItemAt(position) != null) {
            Intent intent = new Intent(this.activity, SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name",
                    RedeemFragment.class.getName());
            // Serializes the CarMember returned by getItem with Gson as the extra_data string.
            intent.putExtra("extra_data", new Gson().toJson(adapter.getItem(position)));
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }


    public void refreshList() {
        ArrayList<CarMember> members = memberLoader.getFilteredMembers();
        adapter.setItems(members);
        adapter.notifyDataSetChanged();
        try {
            // Removing the footer before adding it back keeps at most one footer attached across
            // repeated refreshes. Exceptions from either call are ignored and the list keeps
            // whatever footer state it had.
            listView.removeFooterView(footerView);
            // keep the load-more footer until every page has been loaded
            if (memberLoader.getState() != 5) {
                listView.addFooterView(footerView);
            }
        } catch (Exception e) {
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
        // Each edit passes the whole current text to the loader as its keywords.
        memberLoader.setKeywords(s.toString());
    }

    /**
     * searchNew is true for resume and the refresh button. The what=2 message passes false.
     */
    private void loadMembers(boolean searchNew) {
        memberLoader.setQuery(searchEdit.getText().toString(), searchNew);
    }


    class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleLoadState(msg);
                    break;
                case 2:
                    loadMembers(false);
                    break;
                default:
                    break;
            }
        }

        /**
         * arg1 is the load stage. 1 starts the spinner and shows loading text. 2 and 3 only redraw
         * the list. 4 stops the spinner, sets the final empty text, redraws and reports a non-200
         * Result.
         */
        private void handleLoadState(Message msg) {
            switch (msg.arg1) {
                // loading started
                case 1:
                    refreshButton.startAnimation(AnimationUtils.loadAnimation(
                            appContext, R.anim.rotate_circle));
                    emptyView.setText("正在加载中...");
                    break;
                case 2:
                case 3:
                    refreshList();
                    break;
                // loading finished
                case 4:
                    refreshButton.clearAnimation();
                    emptyView.setText("无");
                    refreshList();
                    FragmentActivity activity = getActivity();
                    // The instanceof check also skips a null msg.obj. Errors are reported only
                    // while the fragment is still attached to an activity.
                    if (activity != null && msg.obj instanceof Result) {
                        Result result = (Result) (msg.obj);
                        if (result.statusCode != 200) {
                            result.handleError(activity);
                        }
                    }
                    break;
                default:
                    break;
            }

        }

    }
}
