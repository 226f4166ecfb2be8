/*
 * Shows income and expense statistics for a date range as a line chart, a list and a totals
 * footer. onAttach builds the adapter and default range before any view exists, and onCreateView
 * wires the period tabs, action bar, list and chart. A load runs only once the view is created,
 * either from onCreateView when already visible or from onShow and onResume. loadData runs one
 * InOutStatTask at a time and queues at most one repeat. Its result is turned into a list of
 * InOutStatBean sorted by time, which feeds the chart, the footer totals and the adapter together.
 * Preset tabs or the custom-range dialog change startTime and endTime and then call loadData.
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
import com.taltafen.mini.query.model.InOutStatBean;
import com.taltafen.mini.query.task.InOutStatTask;
import com.taltafen.mini.response.ResponseQueryInoutStat;
import com.taltafen.mini.response.ResponseQueryInoutStat.InOutListBean;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateRangeUtil;
import com.taltafen.mini.util.DateUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InOutStatFragment extends BaseFragment implements AdapterView.OnItemClickListener {

  private static final String TAG = InOutStatFragment.class.getSimpleName();
  private TextView inView;
  private TextView outView;
  private TextView timeView;
  /**
   * Filled by initPeriodViews in the order today, yesterday, last 7 days, current month, custom.
   * The first four positions match the entries of dateRanges, and the last one opens the
   * custom-range dialog.
   */
  private List<TextView> periodViews = new ArrayList<>();
  private LineChart chart;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
    this.context = activity.getApplicationContext();
    // The adapter is created here, before onCreateView, so initViews can attach it and items is
    // shared between it and the result handler.
    ticketAdapter = new CashFlowAdapter(context, items, R.layout.list_item_inout_stat);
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

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_inout_stat, container, false);
    initViews(view);
    // loadData needs the list, footer and chart, so it is gated on this flag. If the fragment was
    // already marked visible before the view existed, the first load happens here.
    viewCreated = true;
    if (visible) {
      onShow();
    }
    return view;
  }

  @Override
  public void onDestroyView() {
    // Cleared so a later onShow or onResume does not load into views that have been torn down.
    viewCreated = false;
    super.onDestroyView();
  }

  @Override
  public void onShow() {
    super.onShow();
    if (viewCreated) {
      loadData();
    }
  }

  @Override
  public void onHide() {
    super.onHide();
  }

  private void initViews(View view) {
    // Must come before bindPeriodClicks, which loops over periodViews. initDateRanges reads the
    // clock now, so a preset tab keeps the day boundaries from when this view was built.
    initPeriodViews(view.findViewById(R.id.select_date_area_view));
    initDateRanges();
    bindPeriodClicks();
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
          public void onClick(View view) {
            loadData();
          }
        });

    listView = (ListView) view.findViewById(android.R.id.list);
    listView.setOnItemClickListener(this);
    TextView emptyView = (TextView) view.findViewById(R.id.list_empty_view);
    listView.setEmptyView(emptyView);

    // The footer reuses the row layout and holds the totals written by updateTotals. Its position
    // is items.size(), which onItemClick skips.
    View footer = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_inout_stat,
        null);
    timeView = (TextView) footer.findViewById(R.id.time);
    inView = (TextView) footer.findViewById(R.id.in);
    outView = (TextView) footer.findViewById(R.id.out);
    timeView.setText("合计");
    // The footer is added before setAdapter; on older Android versions, adding a footer after the
    // adapter is set throws.
    listView.addFooterView(footer);
    listView.setAdapter(ticketAdapter);

    chart = (LineChart) view.findViewById(R.id.chart);
    chart.getAxisRight().setEnabled(false);
    chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
    chart.getXAxis().setDrawGridLines(false);
    chart.setDescription("");
    chart.getXAxis().setAvoidFirstLastClipping(true);
  }

  private void showChart(List<InOutStatBean> dailyStat) {
    ArrayList<Entry> valsIn = new ArrayList<Entry>();
    ArrayList<Entry> valsOut = new ArrayList<Entry>();
    ArrayList<String> xVals = new ArrayList<String>();
    // Each bean becomes one point on each line at x index i, so both entry lists and xVals stay
    // the same length. Income adds four fields, outgo adds three, and each sum is rounded to two
    // places before the float cast.
    for (int i = 0; i < dailyStat.size(); i++) {
      InOutStatBean statBean = dailyStat.get(i);
      valsIn.add(new Entry((float) CommonUtils.roundTwo(
              statBean.getIn().getRevenue_voucher()
              + statBean.getIn().getMember_recharge_money()
              + statBean.getIn().getMember_recharge_project()
              + statBean.getIn().getOrder_pay())
          , i));
      valsOut.add(new Entry((float) CommonUtils.roundTwo(
          statBean.getOut().getExpend_voucher()
          + statBean.getOut().getDelete_purchase_money()
          + statBean.getOut().getMember_refund_money())
          , i));
      // Seconds become milliseconds through long arithmetic, and the first five characters of the
      // formatted date are dropped to shorten the axis label.
      xVals.add(DateUtils.formatDate(statBean.getTimestamp() * 1000L).substring(5));
    }
    LineDataSet setIn = new LineDataSet(valsIn, "收入");
    setIn.setLineWidth(2f);
    setIn.setDrawValues(false);
    setIn.setColor(Color.rgb(94, 162, 255));
    setIn.setCircleColor(Color.rgb(94, 162, 255));
    LineDataSet setOut = new LineDataSet(valsOut, "支出");
    setOut.setLineWidth(2f);
    setOut.setDrawValues(false);
    setOut.setColor(Color.rgb(51, 51, 51));
    setOut.setCircleColor(Color.rgb(51, 51, 51));

    ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

    dataSets.add(setIn); // add the datasets
    dataSets.add(setOut);

    // Labels pair with entries by index, so xVals.get(i) is the label for point i of both lines.
    // The chart is made visible only once it has data.
    LineData data = new LineData(xVals, dataSets);
    chart.setData(data);
    chart.setVisibility(View.VISIBLE);
    chart.invalidate();
  }

  /**
   * Adds up the same fields as showChart over the whole items list, but without rounding each day.
   * The footer text color is set again on every call.
   */
  private void updateTotals() {
    float inTotal = 0f;
    float outTotal = 0f;
    for(InOutStatBean statBean : items) {
      inTotal += statBean.getIn().getRevenue_voucher()
          + statBean.getIn().getMember_recharge_money()
          + statBean.getIn().getMember_recharge_project()
          + statBean.getIn().getOrder_pay();
      outTotal += statBean.getOut().getExpend_voucher()
          + statBean.getOut().getDelete_purchase_money()
          + statBean.getOut().getMember_refund_money();
    }
    inView.setTextColor(0xffff47ef);
    outView.setTextColor(0xffff47ef);
    inView.setText(CommonUtils.formatMoney(inTotal));
    outView.setText(CommonUtils.formatMoney(outTotal));
  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  public void onStop() {
    super.onStop();

  }

  private Activity activity;
  private Context context;

  @Override
  public void onResume() {
    super.onResume();
    onShow();
  }

  private void loadData() {
    // Only one request runs at a time; a call while one is pending runs again once its result has
    // been handled. The pending request keeps the dates that were formatted when it was built.
    if (loader == null) {
      // The request takes the range formatted with the yyyy/MM/dd pattern at construction.
      // Callbacks are posted to handler so the refresh animation and view updates run on the
      // thread that created the fragment.
      loader = new InOutStatTask(context, new InOutStatTask.Callback() {

            @Override
            public void onStart() {
              handler.post(new Runnable() {

                    @Override
                    public void run() {
                      if (refreshButton != null) {
                        refreshButton.startAnimation(
                            AnimationUtils.loadAnimation(context, R.anim.rotate_circle));
                      }
                    }
                  });
            }

            @Override
            public void onResult(final Result result, final ResponseQueryInoutStat response) {
              // Cleared before the UI work is posted, so a loadData call that arrives before the
              // runnable runs starts a new task rather than setting queryPending.
              loader = null;
              handler.post(new Runnable() {
                    @Override
                    public void run() {
                      if (refreshButton != null) {
                        refreshButton.clearAnimation();
                      }

                      // On any status other than 200, items and the views keep their previous
                      // contents and the error goes to Result.handleError.
                      if (result.statusCode == 200) {
                        ArrayList<InOutStatBean> beans = new ArrayList<InOutStatBean>();
                        final List<InOutListBean> inOutList = response.getIn_out_list();
                        for (InOutListBean inOutListBean : inOutList) {
                          InOutStatBean inOutStatBean = new InOutStatBean();
                          inOutStatBean.setIn(inOutListBean.getIn());
                          inOutStatBean.setOut(inOutListBean.getOut());
                          inOutStatBean.setTimestamp(inOutListBean.getTimestamp());
                          beans.add(inOutStatBean);
                        }
                        // The shared list is replaced in place and sorted before the chart and
                        // totals read it. notifyDataSetChanged comes last so the list redraws from
                        // the same sorted data.
                        items.clear();
                        items.addAll(beans);
                        Collections.sort(items, comparator);
                        showChart(items);
                        updateTotals();
                        ticketAdapter.notifyDataSetChanged();
                      } else {
                        result.handleError(activity);
                      }
                      // The queued call runs after this result is shown and reads whatever
                      // startTime and endTime hold by then. As many calls as were made while the
                      // task ran still produce only one repeat.
                      if (queryPending) {
                        queryPending = false;
                        loadData();
                      }
                    }
                  });
            }
          },
          dateFormat.format(startTime), dateFormat.format(endTime));
      loader.start();
    } else {
      queryPending = true;
    }
  }

  private ListView listView;
  private ImageButton refreshButton;
  private CashFlowAdapter ticketAdapter;
  private List<long[]> dateRanges;

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    // Positions 0 to items.size()-1 are data rows; the footer sits at items.size() and opens
    // nothing.
    if (position <= items.size()-1) {
      Intent intent = new Intent(activity, SmartFragmentActivity.class);
      intent.putExtra("extra_fragment_class_name",
          InOutStatDetailFragment2.class.getName());
      // The clicked bean is passed as JSON in an extra, and SmartFragmentActivity is told which
      // detail fragment class to host.
      intent.putExtra("extra_data",
          new com.google.gson.Gson().toJson(ticketAdapter.getItem(position)));
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
  }

  /**
   * Each entry is a start and end time in milliseconds, indexed to match the first four period
   * tabs. The last-7-days and current-month ranges both end at the end of today.
   */
  private void initDateRanges() {
    dateRanges = new ArrayList<>();
    dateRanges.add(new long[]{DateUtils.startOfDay().getTime(), DateUtils.endOfDay().getTime()});
    dateRanges.add(new long[]{DateUtils.startOfYesterday().getTime(),
        DateUtils.endOfYesterday().getTime()});
    dateRanges.add(new long[]{DateUtils.startOfLastWeek().getTime(), DateUtils.endOfDay().getTime()});
    dateRanges.add(new long[]{DateUtils.startOfCurrentMonth().getTime(), DateUtils.endOfDay().getTime()});
  }

  /**
   * Formats the request parameters only; the dialog uses its own dash-separated format for
   * display.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

  private void bindPeriodClicks() {
    for (int i = 0; i < periodViews.size(); i++) {
      final int index = i;
      periodViews.get(i).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Every tab but the last applies its preset range and reloads at once. The last one
          // opens the custom dialog, shown only while the activity is not finishing.
          if (index < (periodViews.size() - 1)) {
            selectPeriod(index);
            startTime = dateRanges.get(index)[0];
            endTime = dateRanges.get(index)[1];
            loadData();
          } else {
            TicketPeriodDialog dialog = new TicketPeriodDialog(activity);
            if (!activity.isFinishing()) {
              dialog.show();
            }
          }
        }
      });
    }
  }

  /**
   * Edits its own startTime and endTime, copied from the fragment, and writes them back only when
   * the confirm button passes both checks. Dismissing the dialog any other way leaves the
   * fragment's range unchanged.
   */
  private class TicketPeriodDialog extends Dialog implements View.OnClickListener {
    private TextView startView;
    private TextView endView;
    private long startTime;
    private long endTime;

    public TicketPeriodDialog(Context context) {
      super(context, R.style.BaseDialog);

      setContentView(R.layout.dialog_ticket_period);
      setCancelable(false);
      setCanceledOnTouchOutside(true);
      startTime = InOutStatFragment.this.startTime;
      endTime = InOutStatFragment.this.endTime;

      startView = (TextView) findViewById(R.id.start_date);
      endView = (TextView) findViewById(R.id.end_date);

      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
      startView.setText(dateFormat.format(InOutStatFragment.this.startTime));
      endView.setText(dateFormat.format(InOutStatFragment.this.endTime));

      findViewById(R.id.start_timestamp_container).setOnClickListener(this);
      findViewById(R.id.end_timestamp_container).setOnClickListener(this);
      findViewById(R.id.btn_right).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      if (view == null) {
        return;
      }
      switch (view.getId()) {
        case R.id.start_timestamp_container: {
          // The picker opens on the dialog's current start date.
          Calendar calendar = Calendar.getInstance();
          calendar.setTimeInMillis(startTime);
          DatePickerDialog date = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
              // Only the year, month and day are replaced, so the time of day already in startTime
              // is kept. The month from the picker is zero-based, as Calendar.MONTH expects.
              Calendar calendar = Calendar.getInstance();
              calendar.setTimeInMillis(startTime);
              calendar.set(Calendar.YEAR, year);
              calendar.set(Calendar.MONTH, monthOfYear);
              calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
              startTime = calendar.getTimeInMillis();
              SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
              startView.setText(dateFormat.format(startTime));
            }
          },calendar.get(Calendar.YEAR),
              calendar.get(Calendar.MONTH),
              calendar.get(Calendar.DAY_OF_MONTH));
          date.setAccentColor(context.getResources().getColor(R.color.qx_title_background));
          date.show(activity.getFragmentManager(), "DatePicker");
        }
        break;

        case R.id.end_timestamp_container: {
          Calendar calendar = Calendar.getInstance();
          // Same as the start picker but works on endTime and endView.
          calendar.setTimeInMillis(endTime);
          DatePickerDialog date = DatePickerDialog.newInstance(
              new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                  Calendar calendar = Calendar.getInstance();
                  calendar.setTimeInMillis(endTime);
                  calendar.set(Calendar.YEAR, year);
                  calendar.set(Calendar.MONTH, monthOfYear);
                  calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                  endTime = calendar.getTimeInMillis();
                  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                  endView.setText(dateFormat.format(endTime));
                }
              },
              calendar.get(Calendar.YEAR),
              calendar.get(Calendar.MONTH),
              calendar.get(Calendar.DAY_OF_MONTH));

          date.setAccentColor(context.getResources().getColor(R.color.qx_title_background));
          date.show(activity.getFragmentManager(), "DatePicker");
        }
        break;

        case R.id.btn_right: {
          // A start later than the end is rejected with a toast, and the dialog stays open for
          // correction.
          if (startTime > endTime) {
            Toast toast = Toast.makeText(context, "截止日期必须大于开始日期", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
          }
          // 选择的时间超过90天就不能查询了。
          if (DateUtils.daysBetween(new Date(startTime), new Date(endTime)) > 89) {
            Toast toast = Toast.makeText(context, "最大查询时间范围为 90 天", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
          }
          // The custom tab is highlighted and the range is copied back before loadData reads it;
          // the dialog closes after the request is started or queued.
          selectPeriod(periodViews.size() - 1);
          InOutStatFragment.this.startTime = startTime;
          InOutStatFragment.this.endTime = endTime;
          loadData();
          dismiss();
        }
        break;
      }
    }
  }

  /**
   * All tabs are first reset to transparent with black text, then the chosen one is highlighted.
   * Index 0 gets the left-rounded drawable, inner indexes a plain blue background, and any other
   * index the right-rounded drawable.
   */
  public void selectPeriod(int index) {
    for (int i = 0; i < periodViews.size(); i++) {
      periodViews.get(i).setBackgroundResource(android.R.color.transparent);
      periodViews.get(i).setTextColor(
          ContextCompat.getColor(getContext(), R.color.black));
    }
    if (index > 0 && index < (periodViews.size() - 1)) {
      periodViews.get(index).setBackgroundResource(R.color.blue);
      periodViews.get(index).setTextColor(
          ContextCompat.getColor(getContext(), R.color.white));
    } else if (index == 0) {
      periodViews.get(index).setBackgroundResource(R.drawable.view_blue_left);
      periodViews.get(index).setTextColor(
          ContextCompat.getColor(getContext(), R.color.white));
    } else {
      periodViews.get(index).setBackgroundResource(R.drawable.view_blue_right);
      periodViews.get(index).setTextColor(
          ContextCompat.getColor(getContext(), R.color.white));
    }
  }

  private void initPeriodViews(View view) {
    periodViews.clear();
    periodViews.add((TextView) view.findViewById(R.id.select_today));
    periodViews.add((TextView) view.findViewById(R.id.select_yesterday));
    TextView lastWeek = (TextView) view.findViewById(R.id.select_this_week);
    // The third tab's view id is reused with new text, and its range in dateRanges covers the
    // seven-day window.
    lastWeek.setText("近7天");
    periodViews.add(lastWeek);
    periodViews.add((TextView) view.findViewById(R.id.select_this_mouth));
    periodViews.add((TextView) view.findViewById(R.id.select_custom));
    // This only highlights the current-month tab; the range actually loaded first is the
    // DateRangeUtil default set in onAttach.
    selectPeriod(3);
  }

  /**
   * Milliseconds since the epoch; read by loadData when it builds a request and copied by
   * TicketPeriodDialog when it opens.
   */
  public long startTime;

  public long endTime;

  /**
   * Non-null while a task is in flight; queryPending records that loadData was called during that
   * time.
   */
  private InOutStatTask loader;
  private boolean queryPending;

  private List<InOutStatBean> items = new ArrayList<>();

  private Handler handler = new Handler();

  /**
   * Returns 1 when t0's timestamp is greater than or equal to t1's and -1 otherwise, so items come
   * out oldest first. This order is what makes chart index 0 and the first list row the earliest
   * day.
   */
  private final Comparator<InOutStatBean> comparator = new Comparator<InOutStatBean>() {

        @Override
        public int compare(InOutStatBean t0, InOutStatBean t1) {
          return t1.getTimestamp() <= t0.getTimestamp() ? 1 : -1;
        }
      };
}
