/*
 * Shows coupon statistics as a list and a combined chart. Loading starts from onShow, which runs
 * when the view is created while the fragment is visible and again on each onResume.
 * QueryCouponListTask fetches the coupons, and its callback posts back through a Handler; it
 * copies each bean into a CouponStatistics, sorts by send time, refills the coupons list behind
 * the adapter and rebuilds the chart. The task field allows one request at a time, and tapping a
 * row opens SmartFragmentActivity on CouponStatisticsFragment with the coupon passed as JSON.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CouponStatistics;
import com.taltafen.mini.business.request.QueryCouponListTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.response.ResponseQueryCouponList;
import com.taltafen.mini.util.DateRangeUtil;
import com.taltafen.mini.util.DateUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CouponStatisticsFragment2 extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = WeChatStatisticsFragment.class.getSimpleName();

    /**
     * The range is read from DateRangeUtil each time the fragment attaches.
     */
    public long startTime;
    public long endTime;
    private ListView listView;
    private TextView emptyView;
    /**
     * This list is handed to the adapter in onAttach and is refilled in place rather than
     * replaced.
     */
    private List<CouponStatistics> coupons = new ArrayList<>();
    /**
     * The field is non-null while a request is running, and loadCoupons does nothing until
     * onResult clears it.
     */
    private QueryCouponListTask task;
    /**
     * The Handler is bound to the looper of the thread that constructs the fragment, and the task
     * callbacks post their view work through it.
     */
    private Handler handler = new Handler();
    private Activity activity;
    private Context context;
    private ImageButton refreshButton;
    private CouponStatisticsAdapter adapter;

    private CombinedChart chart;

    public CouponStatisticsFragment2() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The adapter and the refresh animation use the application context, while the activity
        // itself is kept for error handling and navigation.
        this.context = activity.getApplicationContext();
        adapter = new CouponStatisticsAdapter(context, coupons, R.layout.list_item_coupon_statistics);
        this.startTime = DateRangeUtil.getStartTime();
        this.endTime = DateRangeUtil.getEndTime();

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_statistics, container, false);
        initViews(view);
        // viewCreated and visible are BaseFragment flags. onShow loads only once views exist, so a
        // show that came before onCreateView is replayed here.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before the views go away, so onShow skips loading until views are
        // made again.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            loadCoupons();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View view) {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        // The back button finishes the host activity with a slide-out transition. getActivity can
        // return null once the fragment is detached, hence the check.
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
        // Refresh runs the same guarded load, so taps during a running request are ignored.
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCoupons();
            }
        });

        chart = (CombinedChart) view.findViewById(R.id.chart);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        // This placeholder text shows while the first load runs, and an empty result replaces it.
        emptyView.setText("加载中...");
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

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
        // Each resume reloads. Because onCreateView also calls onShow, a first display can reach
        // loadCoupons twice, and the task check drops the second call while the first request
        // runs.
        onShow();
    }

    private void loadCoupons() {
        if (task == null) {
            task = new QueryCouponListTask(context, new QueryCouponListTask.QueryCouponListCallback() {
                @Override
                public void onStart() {
                    // The refresh button spins while the request runs until onResult clears the
                    // animation. The null check covers a callback arriving before initViews has
                    // set the button.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshButton != null) {
                                Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_circle);
                                refreshButton.startAnimation(animation);
                            }
                        }
                    });
                }

                @Override
                public void onResult(final Result result, final ResponseQueryCouponList data) {
                    // The field is cleared before posting, so another load may start as soon as
                    // this result arrives, even before the UI update runs.
                    task = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshButton != null) {
                                refreshButton.clearAnimation();
                            }
                            // Only status 200 rebuilds the list. Any other status goes to
                            // Result.handleError with the activity and leaves the list and chart
                            // as they were.
                            if (result.statusCode == 200) {
                                ArrayList<CouponStatistics> list = new ArrayList<>();
                                // Beans are copied into a local list first, so the shown list
                                // stays unchanged until the whole response is converted.
                                for (ResponseQueryCouponList.CouponListBean bean : data.getCoupon_list()) {
                                    CouponStatistics coupon = new CouponStatistics();
                                    coupon.setCard_num(bean.getCard_num());
                                    coupon.setExpire_timestamp(bean.getExpire_timestamp());
                                    coupon.setId(bean.getId());
                                    coupon.setPrice(bean.getPrice());
                                    coupon.setPv_count(bean.getPv_count());
                                    coupon.setRecv_count(bean.getRecv_count());
                                    coupon.setTitle(bean.getTitle());
                                    coupon.setShare_url(bean.getShare_url());
                                    coupon.setSend_timestamp(bean.getSend_timestamp());
                                    coupon.setSend_count(bean.getSend_count());
                                    coupon.setOutput(bean.getOutput());
                                    coupon.setUsed_count(bean.getUsed_count());
                                    list.add(coupon);
                                }
                                coupons.clear();
                                // Sorts ascending by send timestamp, e.g. sends at 300, 100, 200
                                // give 100, 200, 300. Equal times compare as 0 and keep their
                                // order, since Collections.sort is stable, and the chart's x index
                                // follows this order.
                                Collections.sort(list, new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return compareBySendTime((CouponStatistics) o1, (CouponStatistics) o2);
                                    }

                                    public int compareBySendTime(CouponStatistics o1, CouponStatistics o2) {
                                        if (o1.getSend_timestamp() == o2.getSend_timestamp()) {
                                            return 0;
                                        } else {
                                            return o1.getSend_timestamp() > o2.getSend_timestamp() ? 1 : -1;
                                        }
                                    }
                                });
                                // coupons is cleared before sorting and refilled after, and the
                                // adapter is notified only once both steps are done.
                                coupons.addAll(list);
                                adapter.notifyDataSetChanged();
                                // With an empty result the chart is not rebuilt. A chart from an
                                // earlier load is hidden.
                                if (coupons.size() == 0) {
                                    emptyView.setText("无记录");
                                    chart.setVisibility(View.GONE);
                                } else {
                                    showChart(list);
                                }
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            });
            task.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapter.getItem(position) follows the sorted coupons order. The detail fragment is named
        // by its class name, and the coupon goes along as JSON under extra_data.
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", CouponStatisticsFragment.class.getName());
        CouponStatistics coupon = adapter.getItem(position);
        final String data = new Gson().toJson(coupon);
        intent.putExtra("extra_data", data);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void showChart(ArrayList<CouponStatistics> list) {

        // The chart gets an empty description, and the x labels are drawn at the bottom.
        chart.setDescription("");
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);

        // Bars are drawn first, so the rate lines appear on top of them.
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER});

        YAxis rightYAxis = chart.getAxisRight();
        rightYAxis.setDrawGridLines(false);
        // Both axes are pinned at zero.
        rightYAxis.setAxisMinValue(0f);

        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setAxisMinValue(0f);

        // The left axis carries the two rate lines, so its labels get a percent sign.
        leftYAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return value + "%";
            }
        });

        ArrayList<String> xLabels = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // There is one label per coupon, in sorted order, taken from the send date in
            // milliseconds with its first five characters dropped. Index i here is the x index of
            // the entries built below.
            xLabels.add(DateUtils.formatDate(list.get(i).getSend_timestamp() * 1000L).substring(5));
        }
        CombinedData data = new CombinedData(xLabels);
        // Line and bar data share this labels list and the same x indices.
        data.setData(buildLineData(list));

        data.setData(buildBarData(list));


        chart.setData(data);
        chart.setVisibility(View.VISIBLE);
        chart.invalidate();

    }

    private LineData buildLineData(ArrayList<CouponStatistics> list) {
        LineData lineData = new LineData();

        ArrayList<Entry> values1 = new ArrayList<>();
        ArrayList<Entry> values2 = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CouponStatistics coupon = list.get(i);
            // The receive rate in percent is recv*100/send, so 50 received of 200 sent gives 25.0.
            // Zero sent gives 0 instead of dividing by zero, and 100f makes the division floating
            // point.
            Entry entry = new Entry(coupon.getSend_count() == 0 ? 0 : (float) (coupon.getRecv_count() * 100f / coupon.getSend_count()), i);
            values1.add(entry);
            // The usage rate is a percent of received coupons, so 10 used of 50 received gives
            // 20.0. Zero received gives 0.
            Entry entry2 = new Entry(coupon.getRecv_count() == 0 ? 0 : (float) (coupon.getUsed_count() * 100f / coupon.getRecv_count()), i);
            values2.add(entry2);
        }

        LineDataSet set1 = new LineDataSet(values1, "领取率");
        set1.setColor(Color.rgb(67, 67, 72));
        set1.setLineWidth(2.5f);
        set1.setCircleColor(Color.rgb(67, 67, 72));
        set1.setCircleRadius(5f);
        set1.setFillColor(Color.rgb(67, 67, 72));
        set1.setDrawCubic(true);
        set1.setDrawValues(true);
        set1.setValueTextSize(10f);
        set1.setValueTextColor(Color.rgb(67, 67, 72));
        // Both rate sets use the left percent axis.
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineData.addDataSet(set1);

        LineDataSet set2 = new LineDataSet(values2, "使用率");
        set2.setColor(Color.rgb(144, 237, 125));
        set2.setLineWidth(2.5f);
        set2.setCircleColor(Color.rgb(144, 237, 125));
        set2.setCircleRadius(5f);
        set2.setFillColor(Color.rgb(144, 237, 125));
        set2.setDrawCubic(true);
        set2.setDrawValues(true);
        set2.setValueTextSize(10f);
        set2.setValueTextColor(Color.rgb(144, 237, 125));
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineData.addDataSet(set2);

        // Value drawing is turned on for each set, but this formatter returns an empty string, so
        // no numbers appear at the points.
        lineData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return "";
            }
        });

        return lineData;
    }

    private BarData buildBarData(ArrayList<CouponStatistics> list) {
        BarData barData = new BarData();
        ArrayList<BarEntry> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Bar height is the coupon's output, at the same x index as its two rate points.
            BarEntry entry = new BarEntry((float) list.get(i).getOutput(), i);
            values.add(entry);
        }

        BarDataSet set = new BarDataSet(values, "产值");
        set.setColor(Color.rgb(124, 181, 236));
        set.setValueTextColor(Color.rgb(124, 181, 236));
        set.setValueTextSize(10);

        barData.addDataSet(set);
        // The bars use the same empty formatter as the lines, so they carry no value text.
        barData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return "";
            }
        });

        // Output is measured on the right axis, apart from the left percent axis.
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);

        return barData;
    }


}
