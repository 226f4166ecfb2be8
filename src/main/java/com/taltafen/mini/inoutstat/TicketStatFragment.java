/*
 * Shows income and expense ticket statistics for a chosen date range. The period selector built in
 * onAttach writes the range into ticketStartTime and ticketEndTime and triggers loadStats, and the
 * refresh button and the fragment being shown trigger it too. loadStats queries the voucher
 * statistics endpoint and, on a 200 reply, fills the two totals and the two recycler lists.
 * Tapping a row or the all-daily button opens DailyListFragment inside SmartFragmentActivity with
 * the current range. A RESULT_OK return from that screen reloads the statistics.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.R;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.model.TicketStatInfo;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.BaseRecyclerAdapter;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateRangeUtil;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.ItemViewHolder;
import com.taltafen.mini.util.JsonHelper;
import com.taltafen.mini.util.http.Call;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 票证统计界面
 */
public class TicketStatFragment extends BaseFragment {
    private static final String TAG = TicketStatFragment.class.getSimpleName();
    private Context context;
    private Activity activity;
    private PeriodSelector dateSelector;
    private ImageButton refreshButton;
    private RecyclerView revenueRecy;
    private RecyclerView expendRecy;
    private BaseRecyclerAdapter<TicketStatInfo.List_Entity> expendAdapter;
    private BaseRecyclerAdapter<TicketStatInfo.List_Entity> revenueAdapter;
    private TextView incomeText;
    private TextView outText;

    /**
     * The current query range. It starts at the DateRangeUtil defaults, is replaced by each
     * selector result, and is sent both as query parameters and as extras to the detail list.
     */
    public long ticketStartTime;
    public long ticketEndTime;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();

        // Defaults are set before any view exists, so the first load queries the default range
        // even if the user never picks a period.
        ticketStartTime = DateRangeUtil.getDefaultStartTime();
        ticketEndTime = DateRangeUtil.getDefaultEndTime();
        // The selector hands back an Object array whose first two entries are the Long start and
        // end. Each selection reloads at once.
        dateSelector = new PeriodSelector(this.activity, new BaseAsyncTask() {
            @Override
            public void onResult(Object[] result) {
                ticketStartTime = (Long) result[0];
                ticketEndTime = (Long) result[1];
                loadStats();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ticket_list, container, false);

        initViews(rootView);
        // Marks the views as ready for onShow. If the fragment was already visible, the load that
        // onShow skipped earlier runs now.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return rootView;
    }

    @Override
    public void onShow() {
        super.onShow();
        // onShow can run before onCreateView, while the adapters and text views are still null, so
        // loading waits for the view.
        if (viewCreated) {
            loadStats();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View rootView) {
        // dateSelector must already exist here, which onAttach guarantees because it runs before
        // onCreateView.
        dateSelector.bindViews(rootView.findViewById(R.id.select_date_area_view));

        ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity is used instead of the stored field, so a click after detach does
                // nothing.
                Activity activity = TicketStatFragment.this.getActivity();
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
                        loadStats();
                    }
                });

        rootView.findViewById(R.id.btn_all_daily).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name and list type 0 add neither filter extra, so the detail list shows
                // all tickets in the range.
                openTicketList("", 0);
            }
        });

        incomeText = (TextView) rootView.findViewById(R.id.tv_income);
        outText = (TextView) rootView.findViewById(R.id.tv_out);

        revenueRecy = (RecyclerView) rootView.findViewById(R.id.revenue_recy);
        expendRecy = (RecyclerView) rootView.findViewById(R.id.expend_recy);

        // Must come after the findViewById calls, because setupAdapters attaches to revenueRecy
        // and expendRecy.
        setupAdapters();

    }

    private void setupAdapters() {
        // Expend Stat list.
        expendAdapter = new BaseRecyclerAdapter<TicketStatInfo.List_Entity>(context, null, R.layout.list_item_ticket_stats_list) {
            @Override
            public void convert(ItemViewHolder holder, TicketStatInfo.List_Entity ticketStatItem, int position) {
                holder.setText(R.id.tv_name, ticketStatItem.getName());
                holder.setText(R.id.tv_count, ticketStatItem.getStat().getTotal_count() + "次");
                holder.setText(R.id.tv_money, CommonUtils.formatMoney(ticketStatItem.getStat().getTotal_price()));
            }
        };
        expendAdapter.setEmptyLayout(R.layout.layout_empty_list);
        expendAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, ItemViewHolder holder, int position) {
                // The tapped row's name becomes the ticket type filter for the detail list.
                String ticketTypeName = expendAdapter.getItem(position).getName();
                // 2: expend list
                openTicketList(ticketTypeName, 2);
            }
        });
        expendRecy.setAdapter(expendAdapter);
        expendRecy.setLayoutManager(new LinearLayoutManager(context));

        // Revenue Stat list.
        revenueAdapter = new BaseRecyclerAdapter<TicketStatInfo.List_Entity>(context, null, R.layout.list_item_ticket_stats_list) {
            @Override
            public void convert(ItemViewHolder holder, TicketStatInfo.List_Entity ticketStatItem, int position) {
                holder.setText(R.id.tv_name, ticketStatItem.getName());
                holder.setText(R.id.tv_count, ticketStatItem.getStat().getTotal_count() + "次");
                holder.setText(R.id.tv_money, CommonUtils.formatMoney(ticketStatItem.getStat().getTotal_price()));
            }
        };
        revenueAdapter.setEmptyLayout(R.layout.layout_empty_list);
        revenueAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, ItemViewHolder holder, int position) {
                String ticketTypeName = revenueAdapter.getItem(position).getName();
                // 1: revenue list
                openTicketList(ticketTypeName, 1);
            }
        });
        revenueRecy.setAdapter(revenueAdapter);
        revenueRecy.setLayoutManager(new LinearLayoutManager(context));

    }

    /**
     * 跳转到详细列表
     * @param ticketTypeName
     */
    private void openTicketList(String ticketTypeName, int listType) {
        // The hosting activity learns which fragment to build from the class-name extra. For
        // example, tapping a revenue row named X sends name X, list type 1, and the current start
        // and end times.
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", DailyListFragment.class
                .getName());
        if(!TextUtils.isEmpty(ticketTypeName)){
            intent.putExtra("action_ticket_type_name", ticketTypeName);
        }
        // 0: all tickets, no list type passed
        if(listType != 0){
            intent.putExtra("action_ticket_list_type", listType);
        }
        intent.putExtra("action_ticket_starttime", ticketStartTime);
        intent.putExtra("action_ticket_endttime", ticketEndTime);
        // Request code 1 is the one onActivityResult checks before reloading.
        activity.startActivityForResult(intent, 1);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void loadStats() {
        // A reversed range or a non-positive end gets a toast and sends no request. For example,
        // start 1000 and end 500 is rejected.
        if (ticketEndTime < ticketStartTime || ticketEndTime <= 0) {
            CommonUtils.showToast(context, "时间区间选择错误");
            return;
        }
        String url = StorageConfig.baseUrl + ApiConfig.financePath + ApiConfig.apiPath + ApiConfig
                .queryVoucherStatListPath;
        List<NameValuePair> httpGetParams = new ArrayList<NameValuePair>();
        // Both bounds are sent as start_date and end_date, formatted by DateUtils.formatDate.
        httpGetParams.add(new BasicNameValuePair("start_date", DateUtils.formatDate(ticketStartTime)));
        httpGetParams.add(new BasicNameValuePair("end_date", DateUtils.formatDate(ticketEndTime)));
        HttpManager.getInstance().newCall(url, httpGetParams).enqueue(new StringCallback() {
            @Override
            public void onStart() {
                // The spinner started here is stopped in both onFailure and onResponse. The null
                // checks cover a callback that runs when initViews has not set the button.
                if (refreshButton != null) {
                    refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_circle));
                }
            }

            @Override
            protected void onFailure(Call call, Exception e) {
                if (refreshButton != null) {
                    refreshButton.clearAnimation();
                }
            }

            @Override
            protected boolean shouldNotify(Call call) {
                return false;
            }

            @Override
            protected void onResponse(Call call, Result result) {
                if (refreshButton != null) {
                    refreshButton.clearAnimation();
                }
                // On 200, the summary JSON is parsed into TicketStatInfo. The totals are computed
                // from the same two lists that the adapters then receive. Any other status is
                // passed to handleError with the activity.
                if (result.statusCode == 200) {
                    TicketStatInfo stats = JsonHelper.getGson().fromJson(result.summary,
                            TicketStatInfo.class);
                    updateTotals(stats.getExpend_stat_list(), stats.getRevenue_stat_list());
                    expendAdapter.setData(stats.getExpend_stat_list());
                    revenueAdapter.setData(stats.getRevenue_stat_list());
                }
                else {
                    result.handleError(activity);
                }

            }
        });
    }

    /**
     * Sums total_price over each list. The revenue sum goes to the income text and the expense sum
     * to the out text. For example, expense prices 12.5 and 7.5 give 20.0, shown through
     * formatMoney.
     */
    private void updateTotals(List<TicketStatInfo.List_Entity> expendStats, List<TicketStatInfo
            .List_Entity> revenueStats) {
        double expendTotal = 0.00d;
        double revenueTotal = 00.00d;
        for (TicketStatInfo.List_Entity stat : expendStats) {
            expendTotal += stat.getStat().getTotal_price();
        }
        for (TicketStatInfo.List_Entity stat : revenueStats) {
            revenueTotal += stat.getStat().getTotal_price();
        }
        incomeText.setText(CommonUtils.formatMoney(revenueTotal));
        outText.setText(CommonUtils.formatMoney(expendTotal));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a detail screen opened by openTicketList (request code 1) that returns RESULT_OK
        // causes a reload.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
             loadStats();
        }
    }
}
