/*
 * Shows output statistics for a chosen date range as a list of rows with a totals footer and as a
 * line chart of output over time. The period tabs set startTime and endTime from precomputed
 * ranges; the last tab instead opens DatePeriodDialog for a custom range of at most 90 days. Both
 * paths end in queryOrderOutput, which runs one OrderOutputTask at a time. Its callback posts to
 * the handler, which refills the items list shared with the adapter, sorts it by timestamp,
 * redraws the chart and totals, and refreshes the list. Queries wait until onCreateView has set
 * viewCreated, and tapping a row opens a detail screen with that row as JSON.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.query.model.OrderOutputBean;
import com.taltafen.mini.query.task.OrderOutputTask;
import com.taltafen.mini.response.ResponseQueryOrderOutput;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateRangeUtil;
import com.taltafen.mini.util.DateUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderOutputFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private static final String TAG = OrderOutputFragment.class.getSimpleName();
    /**
     * The selected range bounds in milliseconds. They are formatted as yyyy/MM/dd when a query is
     * built, so only their day part reaches the request.
     */
    public long startTime;
    public long endTime;
    private Activity activity;
    private Context context;
    private DailyStatAdapter adapter;
    private ListView listView;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place, never replaced.
     * The chart and footer totals are also computed from it.
     */
    private List<OrderOutputBean> items = new ArrayList<>();
    private OrderOutputTask queryTask;
    /**
     * Set when a query is asked for while one is running. The running task's result handler then
     * starts one more query and clears the flag.
     */
    private boolean queryPending;
    private ImageButton refreshButton;
    private Handler handler = new Handler();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
    private TextView timeView;
    private TextView countView;
    private TextView outputView;
    // Orders items by ascending timestamp
    private final Comparator<OrderOutputBean> timeAscComparator = new Comparator<OrderOutputBean>() {

        @Override
        public int compare(OrderOutputBean lhs, OrderOutputBean rhs) {
            return compareTimes(lhs, rhs);
        }

        // Only getTimestamp decides the order, e.g. timestamps 100 and 200 give -1, so the 100
        // item sorts first.
        public int compareTimes(OrderOutputBean lhs, OrderOutputBean rhs) {
            if (rhs.getTimestamp() <= lhs.getTimestamp()) {
                return 1;
            }
            return -1;
        }
    };

    private LineChart chart;

    /**
     * The adapter and the default range are created here, before any view exists, so bindViews and
     * the first query can use them. The application context is kept for the adapter, the task, the
     * toasts and the animation.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
        adapter = new DailyStatAdapter(context, items, R.layout.list_item_order_output);
        startTime = DateRangeUtil.defaultStartTime();
        endTime = DateRangeUtil.defaultEndTime();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * If the fragment is already visible, it queries right away, since onShow skipped the query
     * while the views were missing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_output, container, false);
        bindViews(rootView);
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the views go, so a later onShow does not query against views that are
        // gone.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            queryOrderOutput();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private List<long[]> dateRanges;
    /**
     * Order matters here. The tabs must be collected before their click listeners are bound. The
     * footer is added before setAdapter, which older Android ListView versions require.
     */
    private void bindViews(View rootView) {
        View periodView = rootView.findViewById(R.id.select_date_area_view);
        initPeriodTabs(periodView);
        initDateRanges();
        bindPeriodClicks();
        ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.action_bar);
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

        // The refresh button is kept in a field so the task callbacks can start and stop its spin
        // animation.
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryOrderOutput();
            }
        });

        listView = (ListView)rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        TextView emptyView = (TextView)rootView.findViewById(R.id.list_empty_view);
        listView.setEmptyView(emptyView);

        // The footer reuses the row layout. Its time column gets a fixed total label, and
        // updateTotals fills the count and output columns.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_order_output, null);
        timeView = (TextView)footerView.findViewById(R.id.time);
        countView = (TextView)footerView.findViewById(R.id.count);
        outputView = (TextView)footerView.findViewById(R.id.output);
        timeView.setText("合计");
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        chart = (LineChart)rootView.findViewById(R.id.chart);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.setDescription("");
        // The first and last x labels are not clipped at the chart edges.
        chart.getXAxis().setAvoidFirstLastClipping(true);
    }

    /**
     * Each item becomes one point whose x index is its list position, so the list must already be
     * sorted for the line to follow time. The y value is the output rounded to two places.
     */
    private void renderChart(List<OrderOutputBean> items) {
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<String> xLabels = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            OrderOutputBean item = items.get(i);
            Entry entry = new Entry((float) CommonUtils.roundTwo(item.getOutput()), i);
            entries.add(entry);
            String date = DateUtils.formatDate(item.getTimestamp() * 1000L);
            // The first five characters of the formatted date are dropped to shorten the axis
            // label.
            xLabels.add(date.substring(5));
        }
        LineDataSet dataSet = new LineDataSet(entries, "产值");
        dataSet.setLineWidth(2f);
        dataSet.setDrawValues(false);
        dataSet.setColor(Color.rgb(94, 162, 255));
        dataSet.setCircleColor(Color.rgb(94, 162, 255));
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        // The x labels pair with the entries by index, so both lists must stay the same length.
        LineData lineData = new LineData(xLabels, dataSets);
        chart.setData(lineData);
        chart.setVisibility(View.VISIBLE);
        chart.invalidate();
    }

    /**
     * Counts and output are summed as floats over all items, and both are shown through the money
     * formatter. An empty list gives zeros.
     */
    private void updateTotals() {
        float count = 0f;
        float output = 0f;
        for (OrderOutputBean item : items) {
            count += (float)item.getCount();
            output += item.getOutput();
        }
        countView.setTextColor(0xFFFF47EF);
        outputView.setTextColor(0xFFFF47EF);
        countView.setText(CommonUtils.formatMoney(count));
        outputView.setText(CommonUtils.formatMoney(output));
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
        // Returning to the screen queries again once the view exists.
        onShow();
    }

    private void queryOrderOutput() {
        // Only one request runs at a time; a call made while a task is pending runs again once its
        // result has been handled.
        if (queryTask == null) {
            // The range goes in as yyyy/MM/dd strings taken from startTime and endTime at this
            // moment. A tab change during a running query therefore takes effect only through
            // queryPending.
            queryTask = new OrderOutputTask(context, new OrderOutputTask.Callback() {

                @Override
                public void onResult(final Result result, final ResponseQueryOrderOutput info) {
                    // Cleared before posting, so a call made from here on starts a new task
                    // instead of only setting queryPending.
                    queryTask = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != refreshButton) {
                                refreshButton.clearAnimation();
                            }

                            // Only status 200 replaces the data. Any other status keeps the old
                            // list, chart and totals, and lets Result report the error through the
                            // activity.
                            if (result.statusCode == 200) {
                                // The rows are built in a separate list and then copied into the
                                // shared one, so the adapter keeps the same list object.
                                ArrayList<OrderOutputBean> items = new ArrayList<OrderOutputBean>();
                                for (ResponseQueryOrderOutput.OutputListBean item :
                                    info.getOutput_list()) {
                                    OrderOutputBean bean = new OrderOutputBean();
                                    bean.setCount(item.getCount());
                                    bean.setOutput(item.getOutput());
                                    bean.setTimestamp(item.getTimestamp());
                                    items.add(bean);
                                }
                                OrderOutputFragment.this.items.clear();
                                OrderOutputFragment.this.items.addAll(items);
                                // Sorted before renderChart so that the chart's x indices follow
                                // time.
                                Collections.sort(OrderOutputFragment.this.items, timeAscComparator);
                                renderChart(OrderOutputFragment.this.items);
                                updateTotals();
                                adapter.notifyDataSetChanged();
                            } else {
                                result.handleError(activity);
                            }
                            // Runs the query that was asked for during this one, so the newest
                            // range is not lost.
                            if (queryPending) {
                                queryPending = false;
                                queryOrderOutput();
                            }
                        }
                    });
                }

                @Override
                public void onStart() {
                    // Posted to the handler so the spin starts through the same handler that later
                    // stops it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != refreshButton) {
                                refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_circle));
                            }
                        }
                    });
                }
            }, dateFormat.format(new Date(startTime)), dateFormat.format(new Date(endTime)));

            // Without start the task never runs, queryTask stays set, and every later call would
            // only set queryPending.
            queryTask.start();
        } else {
            queryPending = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the last item belong to the footer and are ignored. For example, with 3
        // items, positions 0 to 2 open details and position 3 is the totals row.
        if (position <= items.size() - 1) {
            Intent intent = new Intent(activity, SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name", OrderOutputFragment2.class.getName());
            // The detail fragment's class name and the row item, serialized with Gson, are passed
            // as extras.
            intent.putExtra("extra_data", new Gson().toJson(adapter.getItem(position)));
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    private List<TextView> periodViews=new ArrayList<>();

    /**
     * The indices match the tab order in periodViews: today, yesterday, from startOfLastWeek to
     * the end of today, and month to date. The custom tab has no entry. The ranges are recomputed
     * each time the view is created.
     */
    private void initDateRanges() {
        dateRanges = new ArrayList<>();
        dateRanges.add(new long[] {DateUtils.startOfDay().getTime(), DateUtils.endOfDay().getTime()});
        dateRanges.add(new long[] {DateUtils.startOfYesterday().getTime(), DateUtils.endOfYesterday().getTime()});
        dateRanges.add(new long[] {DateUtils.startOfLastWeek().getTime(), DateUtils.endOfDay().getTime()});
        dateRanges.add(new long[] {DateUtils.startOfCurrentMonth().getTime(), DateUtils.endOfDay().getTime()});
    }

    private void bindPeriodClicks() {
        for (int i = 0; i < periodViews.size(); i++) {
            final int position = i;
            periodViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Every tab except the last uses the range at its own index, e.g. tab 1
                    // queries yesterday's bounds.
                    if (position < periodViews.size() - 1){
                        selectPeriod(position);
                        startTime = dateRanges.get(position)[0];
                        endTime = dateRanges.get(position)[1];
                        queryOrderOutput();

                    } else {
                        // The last tab opens the custom range dialog
                        DatePeriodDialog dialog = new DatePeriodDialog(activity);
                        // The dialog is shown only while the activity is not finishing.
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * All tabs are reset to plain first, then one is highlighted: tab 0 with the left-rounded
     * drawable, middle tabs with a plain blue fill, and the last tab with the right-rounded
     * drawable.
     */
    public void selectPeriod(int index) {
        for (int i=0;i<periodViews.size();i++){
            periodViews.get(i).setBackgroundResource(android.R.color.transparent);
            periodViews.get(i).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
        if (index > 0 && index < periodViews.size() - 1){
            periodViews.get(index).setBackgroundResource(R.color.blue);
            periodViews.get(index).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (index == 0){
            periodViews.get(index).setBackgroundResource(R.drawable.view_blue_left);
            periodViews.get(index).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            periodViews.get(index).setBackgroundResource(R.drawable.view_blue_right);
            periodViews.get(index).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Cleared first so that rebuilding the view does not add duplicate tabs. The order here sets
     * the indices that dateRanges and selectPeriod rely on. Tab 3 starts highlighted.
     */
    private void initPeriodTabs(View rootView){
        periodViews.clear();
        periodViews.add((TextView) rootView.findViewById(R.id.select_today));
        periodViews.add((TextView) rootView.findViewById(R.id.select_yesterday));
        TextView thisWeek = (TextView)rootView.findViewById(R.id.select_this_week);
        thisWeek.setText("近7天");
        periodViews.add(thisWeek);
        periodViews.add((TextView) rootView.findViewById(R.id.select_this_mouth));
        periodViews.add((TextView) rootView.findViewById(R.id.select_custom));
        selectPeriod(3);
    }

    /**
     * Edits copies of the fragment's range. The fragment's startTime and endTime change only when
     * the confirm button passes validation, so dismissing the dialog any other way leaves them as
     * they were.
     */
    private class DatePeriodDialog extends Dialog implements View.OnClickListener{

        private TextView startDateView;
        private TextView endDateView;
        /**
         * These fields shadow the fragment's startTime and endTime. Inside this class, unqualified
         * names refer to the dialog's copies.
         */
        private long startTime;
        private long endTime;

        public DatePeriodDialog(Context context) {
            super(context, R.style.BaseDialog);
            this.setContentView(R.layout.dialog_ticket_period);
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(true);
            this.startTime = OrderOutputFragment.this.startTime;
            this.endTime = OrderOutputFragment.this.endTime;

            startDateView = (TextView) this.findViewById(R.id.start_date);
            endDateView = (TextView) this.findViewById(R.id.end_date);
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            startDateView.setText(s.format(new Date(OrderOutputFragment.this.startTime)));
            endDateView.setText(s.format(new Date(OrderOutputFragment.this.endTime)));
            this.findViewById(R.id.start_timestamp_container).setOnClickListener(this);
            this.findViewById(R.id.end_timestamp_container).setOnClickListener(this);
            this.findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.start_timestamp_container: {

                        // The picker opens on the current start day. Calendar months are 0-based,
                        // and that value is passed to the picker as is.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(startTime);
                        DatePickerDialog datePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                                Calendar calendar = Calendar.getInstance();
                                // Only the year, month and day are replaced, so the time of day
                                // from the previous startTime is kept.
                                calendar.setTimeInMillis(startTime);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                startTime = calendar.getTimeInMillis();

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                startDateView.setText(formatter.format(new Date(startTime)));
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePicker.setAccentColor(OrderOutputFragment.this.context.getResources().getColor(R.color.qx_title_background));
                        datePicker.show(activity.getFragmentManager(), "DatePicker");
                    }
                    break;
                    case R.id.end_timestamp_container: {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(endTime);
                        DatePickerDialog datePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                                Calendar calendar = Calendar.getInstance();
                                // Same as the start picker: the time of day of endTime is kept and
                                // only the date part changes.
                                calendar.setTimeInMillis(endTime);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                endTime = calendar.getTimeInMillis();

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                endDateView.setText(formatter.format(new Date(endTime)));
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePicker.setAccentColor(OrderOutputFragment.this.context.getResources().getColor(R.color.qx_title_background));
                        datePicker.show(activity.getFragmentManager(), "DatePicker");
                    }
                    break;
                    case R.id.btn_right: {
                        // A start after the end is rejected. Then a range is rejected when
                        // daysBetween exceeds 89, e.g. 89 passes and 90 does not.
                        if (startTime > endTime) {
                            Toast toast = Toast.makeText(OrderOutputFragment.this.context, "截止日期必须大于开始日期", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (DateUtils.daysBetween(new Date(startTime), new Date(endTime)) > 89) {
                            Toast toast = Toast.makeText(OrderOutputFragment.this.context, "最大查询时间范围为 90 天", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // On success the custom tab is highlighted, the range is copied to the
                            // fragment, a query starts, and the dialog closes.
                            selectPeriod(periodViews.size() - 1);
                            OrderOutputFragment.this.startTime = startTime;
                            OrderOutputFragment.this.endTime = endTime;
                            queryOrderOutput();
                            DatePeriodDialog.this.dismiss();
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

}
