/*
 * Shows one day's income and expense summary in a detail screen. onAttach reads an InOutStatBean
 * from the host activity's intent as JSON under "extra_data". If one was passed, initViews binds
 * it at once. Otherwise initViews titles the screen with today's date, adds a "更多" action that
 * opens InOutStatFragment, and starts an InOutStatTask for today; the first entry of its result
 * becomes stat and is bound. Tapping the content opens InOutStatDetailFragment and passes it stat
 * as JSON again.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.query.model.InOutStatBean;
import com.taltafen.mini.query.task.InOutStatTask;
import com.taltafen.mini.response.ResponseQueryInoutStat;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class InOutStatDetailFragment2 extends BaseFragment {
    private static final String TAG = InOutStatDetailFragment2.class.getSimpleName();
    private Context context;
    private Activity activity;

    private ActionBar actionBar;
    private ScrollView scrollView;
    private InOutStatBean stat;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();

        Intent intent = activity.getIntent();
        if (intent != null) {
            String data = intent.getStringExtra("extra_data");
            if (!TextUtils.isEmpty(data)) {
                stat = new Gson().fromJson(data, InOutStatBean.class);
            }
        }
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
        View view = inflater.inflate(R.layout.fragment_inout_stat_details, container, false);
        initViews(view);

        // This flag is set only after initViews has finished, so an onShow call made here finds
        // the views already built; visible comes from BaseFragment.
        viewCreated = true;
        if (visible) {
            onShow();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before super so that onShow skips view work once the view hierarchy
        // is gone.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();

        if (viewCreated) {
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View view) {
        actionBar = (ActionBar) view.findViewById(R.id.action_bar);

        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is read at click time because it returns null once the fragment is
                // detached; the slide animation mirrors the one used when opening screens.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        // The first child of the ScrollView is the content container, the same one bindStatData
        // walks by index.
        View contents = scrollView.getChildAt(0);
        contents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", InOutStatDetailFragment.class.getName());
                // If the request for today has not returned yet, stat is still null at this point.
                intent.putExtra("extra_data", new Gson().toJson(stat));
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // A null stat means no data was passed in, so the screen shows today's figures and fetches
        // them itself.
        if (stat == null) {
            actionBar.addRightTextItem("更多", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", InOutStatFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });

            actionBar.titleView.setText(DateUtils.formatDateDash(DateUtils.startOfDay().getTime()) + " 收支统计");

            requestInOutStat();
        } else {
            bindStatData();
        }
    }

    /**
     * Requires stat and its in and out parts to be non-null. The totals are computed here, not
     * read from stat. Income adds four fields, expense adds three, and net is income minus expense
     * with a ￥ prefix. For example, income 100+20+0+5=125 and expense 10+0+5=15 give a net of
     * ￥110. Within each section only rows at even child indices are written.
     */
    private void bindStatData() {
        // The timestamp is in seconds; the 1000L factor turns it into milliseconds using long
        // arithmetic, so 1 becomes 1000.
        long dateInMillis = stat.getTimestamp() * 1000L;
        actionBar.titleView.setText(DateUtils.formatDateDash(dateInMillis) + " 收支统计");

        ViewGroup scrollChild = (ViewGroup) scrollView.getChildAt(0);

        // Section 0 holds income rows, section 1 expense rows, section 2 the net total; values sit at child index 1 of each row
        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(0)).getChildAt(0)).getChildAt(1)).setText(CommonUtils.formatMoney(stat.getIn().getOrder_pay()));
        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(0)).getChildAt(2)).getChildAt(1)).setText(CommonUtils.formatMoney(stat.getIn().getMember_recharge_money()));
        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(0)).getChildAt(4)).getChildAt(1)).setText(CommonUtils.formatMoney(stat.getIn().getMember_recharge_project()));
        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(0)).getChildAt(6)).getChildAt(1)).setText(CommonUtils.formatMoney(stat.getIn().getRevenue_voucher()));
        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(0)).getChildAt(8)).getChildAt(1)).setText(CommonUtils.formatMoney(stat.getIn().getRevenue_voucher() + stat.getIn().getMember_recharge_money() + stat.getIn().getMember_recharge_project() + stat.getIn().getOrder_pay()));

        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(1)).getChildAt(0)).getChildAt(1)).setText(CommonUtils.formatMoney(stat.getOut().getMember_refund_money()));
        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(1)).getChildAt(2)).getChildAt(1)).setText(CommonUtils.formatMoney(stat.getOut().getDelete_purchase_money()));
        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(1)).getChildAt(4)).getChildAt(1)).setText(CommonUtils.formatMoney(stat.getOut().getExpend_voucher()));
        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(1)).getChildAt(6)).getChildAt(1)).setText(CommonUtils.formatMoney(stat.getOut().getExpend_voucher() + stat.getOut().getDelete_purchase_money() + stat.getOut().getMember_refund_money()));

        ((TextView) ((ViewGroup) ((ViewGroup) scrollChild.getChildAt(2)).getChildAt(0)).getChildAt(1)).setText("￥" + CommonUtils.formatMoney(stat.getIn().getRevenue_voucher() + stat.getIn().getMember_recharge_money() + stat.getIn().getMember_recharge_project() + stat.getIn().getOrder_pay()
                - (stat.getOut().getExpend_voucher() + stat.getOut().getDelete_purchase_money() + stat.getOut().getMember_refund_money())));
    }

    /**
     * Non-null only while a request is running; requestInOutStat uses it to avoid starting a
     * second one.
     */
    private InOutStatTask loader;
    /**
     * Formats both ends of today's range as yyyy/MM/dd strings for the task, so start and end
     * usually give the same date.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

    private void requestInOutStat() {
        if (loader != null) return;
        // The task gets the application context, this callback, and today's start-of-day and
        // end-of-day dates as strings.
        loader = new InOutStatTask(context, new InOutStatTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(final Result result, final ResponseQueryInoutStat response) {

                // This is cleared before the activity check, so a new request can still start
                // later even if this result is dropped.
                loader = null;
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // View updates are posted with runOnUiThread so they run on the main thread,
                // whatever thread delivers the callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only status 200 counts as success; the first entry of in_out_list is
                        // copied into a new bean so bindStatData reads it the same way as
                        // passed-in data.
                        if (result.statusCode == 200) {
                            ResponseQueryInoutStat.InOutListBean statBean = response.getIn_out_list().get(0);
                            InOutStatBean stat = new InOutStatBean();
                            stat.setIn(statBean.getIn());
                            stat.setOut(statBean.getOut());
                            stat.setTimestamp(statBean.getTimestamp());

                            InOutStatDetailFragment2.this.stat = stat;
                            bindStatData();
                        } else {
                            // Any non-200 status is handed to Result.handleError with the activity
                            // saved in onAttach.
                            result.handleError(InOutStatDetailFragment2.this.activity);
                        }
                    }
                });
            }
        }, dateFormat.format(DateUtils.startOfDay().getTime()), dateFormat.format(DateUtils.endOfDay().getTime()));
        loader.start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
