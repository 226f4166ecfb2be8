/*
 * Shows cars whose insurance expiry falls in a chosen date range, as returned by
 * QueryInsuranceExpireTask. Three tabs pick the range. The first two apply a preset pair from
 * periodRanges and query at once. The last opens DateRangeDialog, which checks the chosen dates
 * before applying them. startTime and endTime hold the current range and are shared by the tabs,
 * the dialog and queryInsurance, which builds the request from them and applies the result on the
 * handler's thread. A query runs whenever the fragment is shown once its view exists, including
 * every resume, and tapping a row opens CarInfoActivity with that row's plate number.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarRecord;
import com.taltafen.mini.business.request.QueryInsuranceExpireTask;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.response.ResponseQueryInsuranceExpire;
import com.taltafen.mini.util.DateUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InsuranceExpireFragment extends BaseFragment
        implements AdapterView.OnItemClickListener {

    private static final String TAG = InsuranceExpireFragment.class.getSimpleName();

    private Activity activity;

    private Context appContext;

    private ImageButton refreshButton;

    private QueryInsuranceExpireTask queryTask;

    /**
     * Set when a query is asked for while one is running. The result handler clears it and runs
     * exactly one more query, so any number of requests made during a run collapse into a single
     * follow-up.
     */
    private boolean queryPending;

    private List<TextView> weekTabs = new ArrayList<>();

    private CarRecordAdapter adapter;

    /**
     * The same list object is handed to the adapter and to onItemClick. The result handler clears
     * and refills it in place rather than replacing it.
     */
    private List<CarRecord> insuranceList = new ArrayList<>();

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the task callbacks use it to touch views and the list there.
     */
    private Handler handler = new Handler();

    private ListView listView;

    /**
     * Start of the range for the next query, in epoch milliseconds. It is set in onAttach from
     * DateUtils.startOfDay, the same value the tab 1 preset uses.
     */
    public long startTime;

    /**
     * End of the range in epoch milliseconds. The initial value from DateUtils.endOfNextMonth
     * matches the tab 1 preset, which initWeekTabs highlights.
     */
    public long endTime;

    /**
     * One {start, end} pair per preset tab, with the same index as weekTabs. The last (custom) tab
     * has no entry; bindTabClicks never reads an entry for it.
     */
    private List<long[]> periodRanges;

    /**
     * Used for the request strings. format(Object) accepts the long millisecond value as a Number.
     * Only year, month and day are sent, so the time of day in startTime and endTime is dropped.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        // Built in onAttach, before onCreateView, so bindViews can set it on the ListView.
        this.adapter = new CarRecordAdapter(this.appContext, insuranceList
                , R.layout.list_item_insurance);

        startTime = DateUtils.startOfDay().getTime();
        endTime = DateUtils.endOfNextMonth().getTime();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insurance_list, container, false);
        bindViews(view);
        // viewCreated and visible come from BaseFragment. If the fragment was already marked
        // visible before its view existed, the query that onShow skipped runs now.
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
    public void onShow() {
        super.onShow();
        // onShow can be called before onCreateView (for example from onResume). This guard keeps
        // the query from starting until bindViews has set up the views.
        if (viewCreated) {
            queryInsurance();
        }

    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void bindViews(View view) {
        // Order matters: weekTabs must be filled before bindTabClicks loops over it, and
        // periodRanges must exist before any preset tab is clicked.
        initWeekTabs(view.findViewById(R.id.select_date_area_view));
        initPeriods();
        bindTabClicks();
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

        // This button spins while a query runs (see the task's onStart and onResult). Tapping it
        // goes through the same single-request path as every other trigger.
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        queryInsurance();

                    }
                }
        );
        this.listView = (ListView) view.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        TextView textEmptyView = (TextView) view.findViewById(R.id.list_empty_view);
        // The list shows list_empty_view whenever the adapter reports no rows, including before
        // the first result arrives.
        this.listView.setEmptyView(textEmptyView);
        this.listView.setAdapter(adapter);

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
    public void onResume() {
        super.onResume();
        // Runs a query on every resume. When onCreateView has already called onShow and that task
        // has not returned yet, this call only sets queryPending.
        onShow();
    }

    /**
     * Only one request runs at a time. While queryTask is non-null, further calls mark a query to
     * run again once the current result has been handled. The
     * date strings are fixed when the task is built, so a range changed during a request is not
     * fetched by that request.
     */
    private void queryInsurance() {
        if (this.queryTask == null) {
            this.queryTask = new QueryInsuranceExpireTask(
                    this.appContext, new QueryInsuranceExpireTask.QueryInsuranceExpireCallback() {
                @Override
                public void onResult(final Result result
                        , final ResponseQueryInsuranceExpire response) {
                    // Cleared before posting. A call that arrives before the posted runnable runs
                    // therefore starts a new task instead of setting queryPending.
                    InsuranceExpireFragment.this.queryTask = null;
                    // The list, the adapter and the refresh button are only changed inside this
                    // posted runnable, on the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshButton != null) {
                                refreshButton.clearAnimation();
                            }
                            // Only status 200 replaces the rows. Any other status leaves the
                            // previous rows shown and passes the result to handleError with the
                            // activity.
                            if (result.statusCode == 200) {
                                // Each response bean is copied field by field into a new
                                // CarRecord. Collecting them in tmpList first means the shown list
                                // changes in one clear-and-add step. getCar_list() must be
                                // non-null for a 200 result.
                                List<CarRecord> tmpList = new ArrayList<>();
                                for (ResponseQueryInsuranceExpire.CarListBean bean
                                        : response.getCar_list()) {
                                    CarRecord member = new CarRecord();
                                    member.setBrand(bean.getBrand());
                                    member.setColor(bean.getColor());
                                    member.setEngine_num(bean.getEngine_num());
                                    member.setId(bean.getId());
                                    member.setInsurance_expire_dt(
                                            bean.getInsurance_expire_dt());
                                    member.setInsurance_expire_timestamp(
                                            bean.getInsurance_expire_timestamp());
                                    member.setModel(bean.getModel());
                                    member.setMember(bean.getMember());
                                    member.setOwner_name(bean.getOwner_name());
                                    member.setOwner_phone(bean.getOwner_phone());
                                    member.setPlatenum(bean.getPlatenum());
                                    member.setRemark(bean.getRemark());
                                    member.setTemp_flag(bean.getTemp_flag());
                                    member.setVin(bean.getVin());
                                    tmpList.add(member);
                                }
                                // Clearing and refilling keeps the same list instance that the
                                // adapter and onItemClick use.
                                insuranceList.clear();
                                insuranceList.addAll(tmpList);
                                adapter.notifyDataSetChanged();
                            } else {
                                result.handleError(activity);
                            }
                            // The follow-up query reads startTime and endTime as they are now. A
                            // range changed during the previous request is fetched here.
                            if (queryPending) {
                                queryPending = false;
                                queryInsurance();
                            }
                        }
                    });
                }

                @Override
                public void onStart() {
                    // Posted like onResult, so the animation starts on the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshButton != null) {
                                refreshButton.startAnimation(AnimationUtils.loadAnimation(
                                        appContext, R.anim.rotate_circle));
                            }
                        }
                    });
                }
            }, dateFormat.format(startTime), dateFormat.format(endTime));
            this.queryTask.start();
        } else {
            this.queryPending = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used directly as an index into insuranceList. No header or footer is
        // added to this ListView, so list positions and list indexes match.
        Intent intent = new Intent(this.activity, CarInfoActivity.class);
        intent.putExtra("extra_car_plate"
                , insuranceList.get(position).getPlatenum());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Edits private copies of the range, start and end. The fragment's startTime and endTime
     * change only when the confirm button passes both checks, so dismissing the dialog leaves the
     * current range and tab highlight as they were.
     */
    private class DateRangeDialog extends Dialog implements View.OnClickListener {

        private TextView startDateView;
        private TextView endDateView;
        private long start;
        private long end;

        public DateRangeDialog(Context context) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_ticket_period);
            // setCanceledOnTouchOutside(true) also turns cancelable back on in Dialog, so both the
            // back key and an outside tap dismiss the dialog.
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            start = startTime;
            end = endTime;
            startDateView = (TextView) findViewById(R.id.start_date);
            endDateView = (TextView) findViewById(R.id.end_date);
            // The dialog shows dates with dashes, while the request uses the slash format in
            // dateFormat.
            SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            startDateView.setText(fmt2.format(startTime));
            endDateView.setText(fmt2.format(endTime));
            findViewById(R.id.start_timestamp_container).setOnClickListener(this);
            findViewById(R.id.end_timestamp_container).setOnClickListener(this);
            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null) return;
            switch (v.getId()) {
                case R.id.btn_right:

                    // Compares full millisecond values, time of day included, so the same date
                    // with a later start time is rejected.
                    if (start > end) {
                        Toast toast = Toast.makeText(appContext
                                , "截止日期必须大于开始日期", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (DateUtils.daysBetween(new Date(start), new Date(end)) > 89) {
                        Toast toast = Toast.makeText(appContext
                                , "最大查询时间范围为 90 天", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        // Highlights the custom tab, then applies the range. If a query is already
                        // running, queryInsurance only sets queryPending, and the new range goes
                        // out with the follow-up query.
                        selectTab(weekTabs.size() - 1);
                        startTime = start;
                        endTime = end;
                        queryInsurance();
                        dismiss();
                    }
                    break;
                case R.id.start_timestamp_container:
                    // The picker opens on the date currently held in start, not on today.
                    final Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTimeInMillis(start);
                    DatePickerDialog startDatePickerDialog =
                            DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(
                                                DatePickerDialog view, int year, int monthOfYear
                                                , int dayOfMonth) {

                                            // Starts from the current start value, so its time of
                                            // day is kept and only the date changes. monthOfYear
                                            // is set directly because newInstance was given the
                                            // zero-based Calendar.MONTH value.
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTimeInMillis(start);
                                            calendar.set(Calendar.YEAR, year);
                                            calendar.set(Calendar.MONTH, monthOfYear);
                                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                            start = calendar.getTimeInMillis();
                                            SimpleDateFormat fmt = new SimpleDateFormat(
                                                    "yyyy-MM-dd");
                                            startDateView.setText(fmt.format(start));
                                        }
                                    }, startCalendar.get(Calendar.YEAR)
                                    , startCalendar.get(Calendar.MONTH)
                                    , startCalendar.get(Calendar.DAY_OF_MONTH)

                            );
                    startDatePickerDialog.setAccentColor(
                            appContext.getResources().getColor(R.color.qx_title_background));
                    startDatePickerDialog.show(activity.getFragmentManager()
                            , "DatePicker");
                    break;
                case R.id.end_timestamp_container:
                    final Calendar endCalendar = Calendar.getInstance();
                    // The end picker opens on the date currently held in end.
                    endCalendar.setTimeInMillis(end);
                    DatePickerDialog endDatePickerDialog =
                            DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(
                                                DatePickerDialog view
                                                , int year, int monthOfYear
                                                , int dayOfMonth) {

                                            // Same approach as the start picker: the time of day
                                            // of end is kept and only year, month and day are
                                            // replaced.
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTimeInMillis(end);
                                            calendar.set(Calendar.YEAR, year);
                                            calendar.set(Calendar.MONTH, monthOfYear);
                                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                            end = calendar.getTimeInMillis();
                                            SimpleDateFormat fmt = new SimpleDateFormat(
                                                    "yyyy-MM-dd");
                                            endDateView.setText(fmt.format(end));
                                        }
                                    }
                                    , endCalendar.get(Calendar.YEAR)
                                    , endCalendar.get(Calendar.MONTH)
                                    , endCalendar.get(Calendar.DAY_OF_MONTH));
                    endDatePickerDialog.setAccentColor(
                            appContext.getResources().getColor(R.color.qx_title_background));

                    endDatePickerDialog.show(activity.getFragmentManager(), "DatePicker");
                    break;
            }
        }
    }

    /**
     * Computed once per bindViews call. The preset ranges stay fixed from when the view was built,
     * even if the day changes while it is shown.
     */
    private void initPeriods() {
        periodRanges = new ArrayList<>();
        periodRanges.add(new long[]{DateUtils.startOfDay().getTime()
                , DateUtils.endOfNextWeek().getTime()});
        periodRanges.add(new long[]{DateUtils.startOfDay().getTime()
                , DateUtils.endOfNextMonth().getTime()});
    }

    /**
     * Clicking a tab before the last applies periodRanges at the same index and queries. Clicking
     * the last tab only opens the dialog, and that tab is highlighted once the dialog is
     * confirmed.
     */
    private void bindTabClicks() {
        for (int i = 0; i < weekTabs.size(); i++) {
            final int index = i;
            weekTabs.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index < weekTabs.size() - 1) {
                        selectTab(index);
                        startTime = periodRanges.get(index)[0];
                        endTime = periodRanges.get(index)[1];
                        queryInsurance();
                    } else {
                        DateRangeDialog dateRangeDialog = new DateRangeDialog(activity);
                        // The dialog is built either way but is not shown while the activity is
                        // finishing.
                        if (!activity.isFinishing()) {
                            dateRangeDialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * First resets every tab, then highlights one. Index 0 gets view_blue_left, indexes 1 to
     * size-2 get plain blue, and any other index gets view_blue_right, so it must be the last
     * index or get() throws. With three tabs: 0 is left, 1 is blue, 2 is right. getContext() must
     * be non-null, so this only works while attached.
     */
    public void selectTab(int index) {
        for (int i = 0; i < weekTabs.size(); i++) {
            weekTabs.get(i).setBackgroundResource(android.R.color.transparent);
            weekTabs.get(i).setTextColor(
                    ContextCompat.getColor(getContext(), R.color.black));
        }
        if (index > 0 && index < weekTabs.size() - 1) {
            weekTabs.get(index).setBackgroundResource(R.color.blue);
            weekTabs.get(index).setTextColor(
                    ContextCompat.getColor(getContext(), R.color.white));
        } else if (index == 0) {
            weekTabs.get(index).setBackgroundResource(R.drawable.view_blue_left);
            weekTabs.get(index).setTextColor(
                    ContextCompat.getColor(getContext(), R.color.white));
        } else {
            weekTabs.get(index).setBackgroundResource(R.drawable.view_blue_right);
            weekTabs.get(index).setTextColor(
                    ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Tab order is fixed: indexes 0 and 1 pair with the periodRanges entries, and index 2 is the
     * custom tab that bindTabClicks and the dialog identify as size()-1. Selecting tab 1 matches
     * the initial range set in onAttach.
     */
    private void initWeekTabs(View rootView) {
        weekTabs.clear();
        weekTabs.add((TextView) rootView.findViewById(R.id.select_this_week));
        weekTabs.add((TextView) rootView.findViewById(R.id.select_this_mouth));
        weekTabs.add((TextView) rootView.findViewById(R.id.select_custom));

        selectTab(1);
    }
}
