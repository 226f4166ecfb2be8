/*
 * Searches cars and members by a typed keyword or a scanned plate number and shows the two result
 * lists as tabs of a ViewPager. Each edit of the filter cancels and re-posts a delayed MSG_REFRESH
 * on searchHandler, which calls refreshSearch and so CustomerSearchLoader.refresh. The loader is
 * registered with the same handler under code 1, and those messages rebuild both lists and start
 * or stop the spinning refresh button. While the filter is empty, the search history panel
 * replaces the lists and the loader's keyword is reset. onAttach must run before onCreateView,
 * because the adapters and loader it creates are used by initViews and onShow.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltafen.mini.Callback;
import com.taltafen.mini.PermissionHelper;
import com.taltafen.mini.R;
import com.taltafen.mini.business.loader.CustomerSearchLoader;
import com.taltafen.mini.business.a.b.CarRecord2;
import com.taltafen.mini.business.a.b.MemberBindInfo;
import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.business.a.b.QueryState;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.SearchHistoryView;
import com.taltafen.mini.recog.plate.PlateRecogActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 快速搜索
 */
public class QuickSearchFragment extends BaseFragment implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = QuickSearchFragment.class.getSimpleName();
    private Activity activity;
    private Context context;
    private ListView memberListView;
    private ListView carListView;
    private EditText filterEdit;
    private ImageButton refreshButton;
    private TextView carCountView;
    private TextView memberCountView;
    private SearchHistoryView searchHistory;
    private ViewGroup listContainer;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    private LayoutInflater layoutInflater;
    private MemberListAdapter memberAdapter;
    private CarInfoListAdapter carAdapter;
    private InputMethodManager inputMethodManager;
    private CustomerSearchLoader searchLoader;
    /**
     * The car page is at index 0 and the member page at index 1, filled by initPager;
     * TabPagerAdapter serves pages from this list by position.
     */
    private ArrayList<TabHolder> tabs = new ArrayList<>();
    /**
     * -1 means no tab is selected yet, so the first selectTab(0) is never skipped by the equality
     * check.
     */
    private int currentTab = -1;

    /**
     * Reads the Integer tag that initPager put on each tab button (0 or 1) and selects that tab; a
     * view with no tag is ignored.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                Integer tag = (Integer) v.getTag();
                if (tag != null) {
                    selectTab(tag);
                }
            }
        }
    };

    /**
     * Keeps the tab buttons in step when the user swipes between pages instead of tapping a tab.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            selectTab(position);
        }
    };

    /**
     * Returns without change when id is already the current tab; otherwise it marks only the
     * button at index id as selected, moves the pager there and records id.
     */
    private void selectTab(int id) {
        if(currentTab == id) {}
        else {
            int i = 0;
            for(int size = tabs.size(); i < size; i++) {
                QuickSearchFragment.TabHolder tabholder = tabs.get(i);
                if(i == id)
                    tabholder.tabButton.setSelected(true);
                else
                    tabholder.tabButton.setSelected(false);
            }

            pager.setCurrentItem(id);
            currentTab = id;
            return;
        }
    }

    /**
     * Creates the adapters with the application context and creates the loader before any view
     * exists. It sets visible so that onCreateView calls onShow once the views are built.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
        memberAdapter = new MemberListAdapter(context);
        carAdapter = new CarInfoListAdapter(context);
        searchLoader = new CustomerSearchLoader(getActivity());
        searchLoader.addListener(searchHandler, 1);
        visible = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Unregisters searchHandler so the loader stops sending it updates, then saves the history
     * keywords.
     */
    @Override
    public void onDestroy() {
        if (searchLoader != null) {
            searchLoader.removeListener(searchHandler);
        }
        searchHistory.saveHistory();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_search, container, false);
        initViews(view);
        // onShow checks viewCreated, because updateCarList and updateMemberList need filterEdit
        // and the count views.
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

    /**
     * Fills both lists from whatever the loader currently holds; before the view is created it
     * does nothing.
     */
    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            updateCarList();
            updateMemberList();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View  view) {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        // The back button finishes the host activity with a slide-out animation.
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
        // A tap starts an immediate refresh. The same button is the spinner that the loader
        // messages start and stop.
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSearch(true);
            }
        });
        filterEdit = (EditText) view.findViewById(R.id.filter_edit_text);
        filterEdit.requestFocus();
        // Switches between the history panel and the lists, based on whether the filter text is
        // empty.
        filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateSearchPanel();
            }
        });
        // Opens the soft keyboard on the filter field 500 ms after the views are built; the task
        // runs once on the Timer's own thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputMethodManager = (InputMethodManager)filterEdit.getContext().getSystemService("input_method");
                inputMethodManager.showSoftInput(filterEdit, 0);
            }
        }, 500L);

        filterEdit.addTextChangedListener(this);
        // Once camera permission is granted, opens plate recognition with action 3 under request
        // code 33, whose result onActivityResult handles.
        view.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.requestCameraPermission(new Callback<Object>() {
                    @Override
                    public void onResults(Object... args) {
                        Intent intent = new Intent(activity, PlateRecogActivity.class);
                        intent.putExtra("extra_action", 3);
                        startActivityForResult(intent, 33);
                    }
                });
            }
        });
        carCountView = (TextView) view.findViewById(R.id.car_tv);
        memberCountView = (TextView) view.findViewById(R.id.member_tv);
        searchHistory = (SearchHistoryView) view.findViewById(R.id.searche_history);
        // History keywords are stored under "car_vip_list". Tapping one sets the filter text,
        // which fires afterTextChanged and so starts a search.
        searchHistory.setStoreKey("car_vip_list");
        searchHistory.setOnKeywordClickListener(new SearchHistoryView.KeywordClickListener() {
            @Override
            public void onKeywordClick(String keyword) {
                filterEdit.setText(keyword);
            }
        });
        listContainer = (ViewGroup) view.findViewById(R.id.list_container);
        // The history panel is shown first because the filter starts empty.
        showHistoryPanel();
        initPager(view);
    }

    private void showHistoryPanel() {
        searchHistory.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
    }

    private void updateSearchPanel() {
        if (TextUtils.isEmpty(filterEdit.getText().toString())) {
            searchHistory.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        } else {
            searchHistory.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tab button's tag must equal its page's index in tabs, because clicks and page changes
     * both pass that index to selectTab. currentTab is reset so that selectTab(0) takes effect
     * after a rebuild. The adapter is set while tabs is still empty, so notifyDataSetChanged at
     * the end is what makes the pager see its two pages.
     */
    private void initPager(View view) {
        tabs.clear();
        currentTab = -1;
        pager = (ViewPager) view.findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageChangeListener);
        layoutInflater = LayoutInflater.from(getActivity());
        TabHolder tabholder = new TabHolder();
        tabholder.view = layoutInflater.inflate(R.layout.view_quick_search_car, null);
        carListView = (ListView) tabholder.view.findViewById(R.id.list_car);
        carListView.setEmptyView(tabholder.view.findViewById(R.id.list_car_empty_view));
        carListView.setOnItemClickListener(this);
        carListView.setAdapter(carAdapter);
        tabholder.tabButton = (RelativeLayout) view.findViewById(R.id.tab_btn_car);
        tabholder.tabButton.setOnClickListener(tabClickListener);
        tabholder.tabButton.setTag(Integer.valueOf(0));
        tabs.add(0, tabholder);
        TabHolder tabholder1 = new TabHolder();
        tabholder1.view = layoutInflater.inflate(R.layout.view_quick_search_member, null);
        memberListView = (ListView) tabholder1.view.findViewById(R.id.list_vip);
        memberListView.setEmptyView(tabholder1.view.findViewById(R.id.list_vip_empty_view));
        memberListView.setOnItemClickListener(this);
        memberListView.setAdapter(memberAdapter);
        tabholder1.tabButton = (RelativeLayout) view.findViewById(R.id.tab_btn_member);
        tabholder1.tabButton.setOnClickListener(tabClickListener);
        tabholder1.tabButton.setTag(Integer.valueOf(1));
        tabs.add(1, tabholder1);
        selectTab(0);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * For request 33 with RESULT_OK and a non-empty plate, puts the plate in the filter and
     * schedules a refresh 500 ms later. setText also fires afterTextChanged, but removeMessages
     * keeps only one refresh pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 33:
                if (resultCode == Activity.RESULT_OK) {
                    String plateNumber = data.getStringExtra("extra_plate_number");
                    if (!TextUtils.isEmpty(plateNumber)) {
                        filterEdit.setText(plateNumber);
                        searchHandler.removeMessages(MSG_REFRESH);
                        searchHandler.sendEmptyMessageDelayed(MSG_REFRESH, 500);
                    }
                }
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
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
        }
    }

    /**
     * Stores the current non-empty filter text as a history keyword before opening the detail
     * screen for the tapped row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == null) {
            return;
        }
        String text = filterEdit.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            searchHistory.addKeyword(text);
        }
        switch (parent.getId()) {
            case R.id.list_vip: {
                // Copies four fields of the member into a MemberBindInfo, flattens it into bytes
                // with a Parcel and passes them as "extra_data" to a SmartFragmentActivity that
                // hosts VipDetailFragment.
                MemberBindInfo memberBindInfo = new MemberBindInfo();
                memberBindInfo.cardNum = memberAdapter.getMember(position).cardNum;
                memberBindInfo.phoneNum = memberAdapter.getMember(position).phone;
                memberBindInfo.name = memberAdapter.getMember(position).name;
                memberBindInfo.categoryName = memberAdapter.getMember(position).categoryName;
                Parcel parcel = Parcel.obtain();
                memberBindInfo.writeToParcel(parcel);
                parcel.setDataPosition(0);
                Intent intent = new Intent(activity, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", VipDetailFragment.class.getName());
                intent.putExtra("extra_data", parcel.marshall());
                parcel.recycle();
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                return;
            }

            case R.id.list_car: {
                // A null car at that position opens nothing.
                CarRecord2 carInfo = carAdapter.getCarAt(position);
                if (carInfo != null) {
                    Intent intent = new Intent(activity, CarInfoActivity.class);
                    intent.putExtra("extra_car_plate", carInfo.plateNumber);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                break;
            }
        }
    }

    /**
     * Holds the rows handed to memberAdapter; updateEmptyState reads it together with cars.
     */
    ArrayList<MemberInfo2> members = new ArrayList<>();

    /**
     * With an empty filter, clears the list and sets the loader's query keyword to "". Otherwise
     * it copies the loader's current members. The tab label shows the count, for example 3 members
     * gives "会员（3）".
     */
    public void updateMemberList() {
        members.clear();
        if (TextUtils.isEmpty(filterEdit.getText().toString())) {
            QueryState queryState = searchLoader.getQuery();
            queryState.keyword = "";
            searchLoader.setQuery(queryState);
        } else {
            members.addAll(searchLoader.getMembers());
        }
        memberAdapter.setMembers(members);
        memberAdapter.notifyDataSetChanged();
        memberCountView.setText(("会员（" + members.size() + "）"));
        updateEmptyState();
    }

    /**
     * Holds the rows handed to carAdapter; updateEmptyState reads it together with members.
     */
    ArrayList<CarRecord2> cars = new ArrayList<>();

    /**
     * Mirrors updateMemberList for cars: an empty filter clears the list and blanks the loader's
     * keyword, otherwise it copies getCars(). For example, 2 cars gives "车辆（2）".
     */
    public void updateCarList() {
        cars.clear();
        if (TextUtils.isEmpty(filterEdit.getText().toString())) {
            QueryState queryState = searchLoader.getQuery();
            queryState.keyword = "";
            searchLoader.setQuery(queryState);
        } else {
            cars.addAll(searchLoader.getCars());
        }
        carAdapter.setItems(cars);
        carAdapter.notifyDataSetChanged();
        carCountView.setText(("车辆（" + cars.size() + "）"));
        updateEmptyState();
    }

    /**
     * Hides the first child of listContainer when both lists are empty. INVISIBLE keeps its layout
     * space, so the surrounding layout does not shift.
     */
    private void updateEmptyState() {
        View childAt = listContainer.getChildAt(0);
        if (cars.size() == 0 && members.size() == 0) {
            childAt.setVisibility(View.INVISIBLE);
        } else {
            childAt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Debounces typing. Each change cancels the pending MSG_REFRESH and posts a new one 500 ms
     * later, so typing "abc" quickly sends one search for "abc" 500 ms after the last key.
     */
    @Override
    public void afterTextChanged(Editable s) {
        searchHandler.removeMessages(MSG_REFRESH);
        searchHandler.sendEmptyMessageDelayed(MSG_REFRESH, 500);
        updateSearchPanel();
    }

    /**
     * The refresh button passes immediate=true and the debounced message passes false. Results for
     * a non-empty query come back through searchHandler; an empty query only clears both lists.
     */
    private void refreshSearch(boolean immediate) {
        String query = filterEdit.getText().toString();
        if (!TextUtils.isEmpty(query)) {
            searchLoader.refresh(query, immediate);
        } else {
            updateCarList();
            updateMemberList();
        }
    }

    final Handler handler = new Handler();
    final SearchHandler searchHandler = new SearchHandler();
    /**
     * Uses a value that differs from the loader's code 1, so handleMessage can tell a delayed
     * refresh from a loader update.
     */
    final private static int MSG_REFRESH = 2;

    /**
     * Bound to the looper of the thread that constructs the fragment. It receives both loader
     * updates and the fragment's own debounced refresh.
     */
    class SearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // update from the search loader
                case 1:
                    // Each loader message goes to both handlers with the same arg1, so both lists
                    // are refreshed and both loading flags change together.
                    handleCarMessage(msg);
                    handleMemberMessage(msg);
                    break;

                case MSG_REFRESH:
                    refreshSearch(false);
                    break;
            }
        }

        /**
         * arg1 2 or 3 refreshes the member list, 4 marks the load as finished, and 1 marks it as
         * started. Only this handler reports a non-200 Result, and only while the fragment is
         * attached, so an error is shown once per message.
         */
        private void handleCarMessage(Message msg) {
            switch (msg.arg1) {
                case 2:
                case 3:
                    updateMemberList();
                    break;

                // loading finished
                case 4: {
                    carLoading = false;
                    // For arg1 4, memberLoading is still true at this point, so the spinner keeps
                    // turning. It stops in handleMemberMessage, which runs next and clears the
                    // second flag.
                    if (!carLoading && !memberLoading) {
                        refreshButton.clearAnimation();
                    }
                    updateMemberList();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        if (msg.obj instanceof Result) {
                            Result result = (Result) msg.obj;
                            if (result.statusCode != 200) {
                                result.handleError(activity);
                            }
                        }
                    }
                    break;
                }

                // loading started
                case 1: {
                    carLoading = true;
                    refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_circle));
                    break;
                }
            }
        }

        /**
         * Mirrors handleCarMessage with the lists swapped: arg1 2 or 3 and 4 refresh the car list,
         * and 1 and 4 set or clear memberLoading.
         */
        private void handleMemberMessage(Message msg) {
            switch (msg.arg1) {
                case 2:
                case 3:
                    updateCarList();
                    break;

                // loading finished
                case 4: {
                    memberLoading = false;
                    if (!carLoading && !memberLoading) {
                        refreshButton.clearAnimation();
                    }
                    updateCarList();
                    break;
                }

                // loading started
                case 1: {
                    memberLoading = true;
                    refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_circle));
                    break;
                }
            }
        }
    }

    /**
     * The refresh button stops spinning only when both flags are false.
     */
    private boolean carLoading = false;
    private boolean memberLoading = false;

    /**
     * Pages are the prebuilt views in tabs. instantiateItem adds the view and returns it as the
     * page key, so isViewFromObject only has to compare identities.
     */
    public class TabPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(tabs.get(position).view);
            return tabs.get(position).view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(tabs.get(position).view);
        }
    }

    /**
     * Pairs a page view with the tab button that selects it.
     */
    private class TabHolder {
        View view;
        RelativeLayout tabButton;
    }
}
