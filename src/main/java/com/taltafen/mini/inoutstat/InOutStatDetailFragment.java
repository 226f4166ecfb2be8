/*
 * Shows the income and expense breakdown for one day. The day arrives as JSON under "extra_data"
 * in the hosting activity's intent and is read in onAttach. Its timestamp is sent through
 * QueryInoutDetailTask once the view is bound and the fragment is shown. The response is split
 * into seven sections: paid orders, member recharges, package and item purchases, refunds, removed
 * purchases, income vouchers and expense vouchers. Each section has its own list, count and total,
 * followed by overall income, payout and net figures. Tapping an order row opens the order detail
 * screen, and tapping a recharge-record row opens the member detail screen.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.business.a.b.MemberBindInfo;
import com.taltafen.mini.business.request.QueryInoutDetailTask;
import com.taltafen.mini.business.ui.activity.OrderDetailsActivity;
import com.taltafen.mini.business.ui.member.VipDetailFragment;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.AtMostListView;
import com.taltafen.mini.query.model.InOutStatBean;
import com.taltafen.mini.response.ResponseQueryInoutDetail;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Loading follows the inherited visible and viewCreated flags: data is fetched from onShow once
 * the view exists, never from onCreate or onStart.
 */
public class InOutStatDetailFragment extends BaseFragment {
    private static final String logTag = InOutStatDetailFragment.class.getSimpleName();
    /**
     * Application context taken in onAttach; it, not the activity, is what the request task
     * receives.
     */
    private Context appContext;
    private Activity activity;
    private ScrollView scrollView;
    private ActionBar actionBar;

    /**
     * Each of the seven sections owns a tag, total container, title, total price, count, list and
     * divider line; showDetail toggles six of them together and only writes text into the count.
     */
    private LinearLayout orderIncomeTag;
    private LinearLayout orderIncomeTotalContainer;
    private LinearLayout membersRechargeTag;
    private LinearLayout membersRechargeTotalContainer;
    private LinearLayout buyItemsTag;
    private LinearLayout buyItemsTotalContainer;
    private LinearLayout dailyIncomeTag;
    private LinearLayout dailyIncomeTotalContainer;
    private LinearLayout memberRefundTag;
    private LinearLayout memberRefundTotalContainer;
    private LinearLayout removePurchasedTag;
    private LinearLayout removePurchasedTotalContainer;
    private LinearLayout dailyExpensesTag;
    private LinearLayout dailyExpensesTotalContainer;

    private TextView orderIncomeTitle;
    private TextView orderIncomeTotalPrice;
    private TextView orderIncomeCount;
    private TextView membersRechargeTitle;
    private TextView membersRechargeTotalPrice;
    private TextView membersRechargeCount;
    private TextView buyItemsTitle;
    private TextView buyItemsTotalPrice;
    private TextView buyItemsCount;
    private TextView dailyIncomeTitle;
    private TextView dailyIncomeTotalPrice;
    private TextView dailyIncomeCount;
    private TextView memberRefundTitle;
    private TextView memberRefundTotalPrice;
    private TextView memberRefundCount;
    private TextView removePurchasedTitle;
    private TextView removePurchasedTotalPrice;
    private TextView removePurchasedCount;
    private TextView dailyExpensesTitle;
    private TextView dailyExpensesTotalPrice;
    private TextView dailyExpensesCount;

    /**
     * Overall figures at the bottom; totalLine below is hidden only when every section is empty.
     */
    private TextView totalIncomePrice;
    private TextView totalPayoutPrice;
    private TextView totalPrice;

    private AtMostListView orderIncomeList;
    private AtMostListView membersRechargeList;
    private AtMostListView buyItemsList;
    private AtMostListView dailyIncomeList;
    private AtMostListView memberRefundList;
    private AtMostListView removePurchasedList;
    private AtMostListView dailyExpensesList;

    private View orderIncomeLine;
    private View membersRechargeLine;
    private View buyItemsLine;
    private View dailyIncomeLine;
    private View memberRefundLine;
    private View removePurchasedLine;
    private View dailyExpensesLine;
    private View totalLine;

    /**
     * The day being shown, parsed in onAttach; it stays null when the extra is absent or empty,
     * and then no title is set and no query is ever started.
     */
    private InOutStatBean statDate;

    /**
     * Non-null only while a request is pending; queryInOutDetail checks it before starting one,
     * and the result callback clears it.
     */
    private QueryInoutDetailTask inOutQuery;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.appContext = this.activity.getApplicationContext();

        // The day comes from the hosting activity's intent rather than fragment arguments, so this
        // fragment depends on how that activity was launched.
        Intent intent = this.activity.getIntent();
        if (intent != null) {
            String extraData = intent.getStringExtra("extra_data");
            // An empty or missing extra leaves statDate null instead of handing Gson nothing to
            // parse.
            if (!TextUtils.isEmpty(extraData)) {
                statDate = new Gson().fromJson(extraData, InOutStatBean.class);
            }
        }
    }

    /**
     * Only delegates; nothing is restored from savedInstanceState, so after recreation the day is
     * read again from the activity intent in onAttach.
     */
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
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_inout_stat_all_part_details, container, false);
        bindViews(rootView);
        // The flag is set before the visibility check so onShow, which loads only when the view
        // exists, can proceed; this catches a show that arrived before the view was built and was
        // skipped then.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag first stops a later onShow from querying and then writing into views
        // that no longer exist.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Every show starts a fresh query unless one is pending, so returning to this fragment
        // refreshes the figures.
        if (viewCreated) {
            queryInOutDetail();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void bindViews(View rootView) {
        actionBar = (ActionBar) rootView.findViewById(R.id.action_bar);
        // The back button closes the whole host activity with a slide to the right, mirroring the
        // slide-in used when opening detail screens from here.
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
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);

        if (statDate != null) {
            // The timestamp is in seconds and is scaled to milliseconds for formatting; the 1000L
            // keeps the product in long arithmetic, since a value such as 1500000000 seconds
            // becomes 1500000000000, far above the int limit of 2147483647.
            actionBar.titleView.setText(DateUtils.formatDateDash(1000L * statDate.getTimestamp()) + " 收支统计");
        }
        // Every id looked up below must exist in the inflated layout, because showDetail calls
        // methods on all these views without null checks.
        orderIncomeTitle = (TextView) rootView.findViewById(R.id.title_order_income);
        orderIncomeTag = (LinearLayout) rootView.findViewById(R.id.tag_order_income);
        orderIncomeLine = rootView.findViewById(R.id.line_order_income);
        orderIncomeList = (AtMostListView) rootView.findViewById(R.id.list_order_income);
        orderIncomeTotalContainer = (LinearLayout) rootView.findViewById(R.id.total_order_income_price_container);
        orderIncomeTotalPrice = (TextView) rootView.findViewById(R.id.total_order_income_price);
        orderIncomeCount = (TextView) rootView.findViewById(R.id.total_order_income_count);

        membersRechargeTitle = (TextView) rootView.findViewById(R.id.title_members_recharge);
        membersRechargeTag = (LinearLayout) rootView.findViewById(R.id.tag_members_recharge);
        membersRechargeLine = rootView.findViewById(R.id.line_members_recharge);
        membersRechargeList = (AtMostListView) rootView.findViewById(R.id.list_members_recharge);
        membersRechargeTotalContainer = (LinearLayout) rootView.findViewById(R.id.total_members_recharge_price_container);
        membersRechargeTotalPrice = (TextView) rootView.findViewById(R.id.total_members_recharge_price);
        membersRechargeCount = (TextView) rootView.findViewById(R.id.total_members_recharge_count);

        buyItemsTitle = (TextView) rootView.findViewById(R.id.title_buy_items);
        buyItemsTag = (LinearLayout) rootView.findViewById(R.id.tag_buy_items);
        buyItemsLine = rootView.findViewById(R.id.line_buy_items);
        buyItemsList = (AtMostListView) rootView.findViewById(R.id.list_buy_items);
        buyItemsTotalContainer = (LinearLayout) rootView.findViewById(R.id.total_buy_items_price_container);
        buyItemsTotalPrice = (TextView) rootView.findViewById(R.id.total_buy_items_price);
        buyItemsCount = (TextView) rootView.findViewById(R.id.total_buy_items_count);

        dailyIncomeTitle = (TextView) rootView.findViewById(R.id.title_daily_income);
        dailyIncomeTag = (LinearLayout) rootView.findViewById(R.id.tag_daily_income);
        dailyIncomeLine = rootView.findViewById(R.id.line_daily_income);
        dailyIncomeList = (AtMostListView) rootView.findViewById(R.id.list_daily_income);
        dailyIncomeTotalContainer = (LinearLayout) rootView.findViewById(R.id.total_daily_income_price_container);
        dailyIncomeTotalPrice = (TextView) rootView.findViewById(R.id.total_daily_income_price);
        dailyIncomeCount = (TextView) rootView.findViewById(R.id.total_daily_income_count);

        memberRefundTitle = (TextView) rootView.findViewById(R.id.title_member_refund);
        memberRefundTag = (LinearLayout) rootView.findViewById(R.id.tag_member_refund);
        memberRefundLine = rootView.findViewById(R.id.line_member_refund);
        memberRefundList = (AtMostListView) rootView.findViewById(R.id.list_member_refund);
        memberRefundTotalContainer = (LinearLayout) rootView.findViewById(R.id.total_member_refund_price_container);
        memberRefundTotalPrice = (TextView) rootView.findViewById(R.id.total_member_refund_price);
        memberRefundCount = (TextView) rootView.findViewById(R.id.total_member_refund_count);

        removePurchasedTitle = (TextView) rootView.findViewById(R.id.title_remove_purchased_items);
        removePurchasedTag = (LinearLayout) rootView.findViewById(R.id.tag_remove_purchased_items);
        removePurchasedLine = rootView.findViewById(R.id.line_remove_purchased_items);
        removePurchasedList = (AtMostListView) rootView.findViewById(R.id.list_remove_purchased_items);
        removePurchasedTotalContainer = (LinearLayout) rootView.findViewById(R.id.total_remove_purchased_items_price_container);
        removePurchasedTotalPrice = (TextView) rootView.findViewById(R.id.total_remove_purchased_items_price);
        removePurchasedCount = (TextView) rootView.findViewById(R.id.total_remove_purchased_items_count);

        dailyExpensesTitle = (TextView) rootView.findViewById(R.id.title_daily_expenses);
        dailyExpensesTag = (LinearLayout) rootView.findViewById(R.id.tag_daily_expenses);
        dailyExpensesLine = rootView.findViewById(R.id.line_daily_expenses);
        dailyExpensesList = (AtMostListView) rootView.findViewById(R.id.list_daily_expenses);
        dailyExpensesTotalContainer = (LinearLayout) rootView.findViewById(R.id.total_daily_expenses_price_container);
        dailyExpensesTotalPrice = (TextView) rootView.findViewById(R.id.total_daily_expenses_price);
        dailyExpensesCount = (TextView) rootView.findViewById(R.id.total_daily_expenses_count);

        // Overall income, payout and net text views plus the divider above them, filled at the end
        // of showDetail.
        totalIncomePrice = (TextView) rootView.findViewById(R.id.total_income_price);
        totalPayoutPrice = (TextView) rootView.findViewById(R.id.total_payout_price);
        totalPrice = (TextView) rootView.findViewById(R.id.total_price);
        totalLine = rootView.findViewById(R.id.total_line);
    }

    private void queryInOutDetail() {
        // The null check on inOutQuery keeps a second request from starting while one is still
        // pending, and without statDate there is no timestamp to send.
        if (statDate != null && inOutQuery == null) {
            inOutQuery = new QueryInoutDetailTask(appContext, new QueryInoutDetailTask.QueryInoutDetailCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final Result result, final ResponseQueryInoutDetail data) {
                    // Cleared first, whatever the status, so a later onShow can query again even
                    // after a failed request.
                    inOutQuery = null;
                    Activity activity = getActivity();
                    // The callback may arrive after the fragment has left its activity, so a
                    // missing or finishing activity drops the result; otherwise the work is posted
                    // to the UI thread because showDetail changes views.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only status 200 fills the sections; any other status goes to the
                                // result's own error handling with the activity captured in
                                // onAttach.
                                if (result.statusCode == 200) {
                                    showDetail(data);
                                } else {
                                    result.handleError(InOutStatDetailFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, String.valueOf(statDate.getTimestamp()));
            inOutQuery.start();
        }
    }

    private void showDetail(ResponseQueryInoutDetail data) {
        // Paid orders form the first section; an empty list hides all six of its views, and a
        // non-empty one shows them and writes the row count.
        final List<ResponseQueryInoutDetail.InOutDetailBean.PayOrderListBean> payOrders = data.getIn_out_detail().getPay_order_list();
        if (payOrders.size() == 0) {
            orderIncomeList.setVisibility(View.GONE);
            orderIncomeTotalPrice.setVisibility(View.GONE);
            orderIncomeTotalContainer.setVisibility(View.GONE);
            orderIncomeLine.setVisibility(View.GONE);
            orderIncomeTag.setVisibility(View.GONE);
            orderIncomeTitle.setVisibility(View.GONE);
        } else {
            orderIncomeList.setVisibility(View.VISIBLE);
            orderIncomeTotalPrice.setVisibility(View.VISIBLE);
            orderIncomeTotalContainer.setVisibility(View.VISIBLE);
            orderIncomeLine.setVisibility(View.VISIBLE);
            orderIncomeTag.setVisibility(View.VISIBLE);
            orderIncomeTitle.setVisibility(View.VISIBLE);
            // The count is written only here; when the list is empty the whole section is hidden,
            // so an older count is never visible.
            orderIncomeCount.setText(String.valueOf(payOrders.size()));
        }
        // Prices are summed as float in list order, for example 12.5 and 30.0 give 42.5; this sum
        // also feeds the overall income and net figures.
        float payOrdersTotal = 0.0f;
        for (ResponseQueryInoutDetail.InOutDetailBean.PayOrderListBean bean : payOrders) {
            payOrdersTotal = payOrdersTotal + bean.getPrice();
        }

        // The adapter is set even for an empty list, which replaces any rows left from an earlier
        // query.
        orderIncomeList.setAdapter(new InOutPayOrderAdapter(activity, payOrders, R.layout.list_item_inout_stat_all_part_details));
        orderIncomeTotalPrice.setText("￥" + CommonUtils.formatMoney(payOrdersTotal));

        // The listener captures the same final list the adapter was built from, so the tapped
        // position is used directly as an index into payOrders.
        orderIncomeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, OrderDetailsActivity.class);
                // The order seqnum is passed twice: as a plain string extra and inside a
                // marshalled CarOrderItem under "extra_data". The item carries state 102.
                intent.putExtra("extra_order_seqnum", payOrders.get(position).getSeqnum());
                // The parcel is rewound, filled by CarOrderItem.writeToParcel, flattened by
                // marshall into the extra, then recycled once its bytes have been taken.
                Parcel parcel = Parcel.obtain();
                parcel.setDataPosition(0);
                CarOrderItem item = new CarOrderItem();
                item.stat = 102;
                // The seqnum string must hold a plain integer, because Long.parseLong throws
                // NumberFormatException on anything else.
                item.seqnum = Long.parseLong(payOrders.get(position).getSeqnum());
                item.writeToParcel(parcel);
                intent.putExtra("extra_data", parcel.marshall());
                parcel.recycle();
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // Recharge records are split into four lists with a running total each; all four lists are
        // final so the click listeners below can index into them.
        final List<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean> beans = data.getIn_out_detail().getRecharge_record_list();
        final List<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean> newBeans = new ArrayList<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean>();
        final List<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean> money_return = new ArrayList<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean>();
        final List<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean> item_buy = new ArrayList<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean>();
        final List<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean> item_delete = new ArrayList<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean>();
        float total_newBeans = 0.0f;
        float total_money_return = 0.0f;
        float total_item_buy = 0.0f;
        float total_item_delete = 0.0f;
        for (ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean bean : beans) {
            // Matching is by exact string: the recharge type goes to newBeans, the refund type to
            // money_return, both purchase types (package and item) to item_buy, and both deletion
            // types to item_delete. A record whose type matches no case lands in no list and no
            // total, because there is no default branch.
            switch (bean.getRecharge_type()) {
                case "充钱":
                    newBeans.add(bean);
                    total_newBeans = total_newBeans + bean.getRecharge();
                    break;
                case "退款":
                    money_return.add(bean);
                    total_money_return = total_money_return + bean.getRecharge();
                    break;
                case "购买套餐":
                    item_buy.add(bean);
                    total_item_buy = total_item_buy + bean.getRecharge();
                    break;
                case "删除购买套餐":
                    item_delete.add(bean);
                    total_item_delete = total_item_delete + bean.getRecharge();
                    break;
                case "购买项目":
                    item_buy.add(bean);
                    total_item_buy = total_item_buy + bean.getRecharge();
                    break;
                case "删除购买项目":
                    item_delete.add(bean);
                    total_item_delete = total_item_delete + bean.getRecharge();
                    break;
            }
        }

        // The four recharge-based sections use the same show or hide pattern as the order section,
        // each keyed on its own list size.
        if (newBeans.size() == 0) {
            membersRechargeList.setVisibility(View.GONE);
            membersRechargeTotalPrice.setVisibility(View.GONE);
            membersRechargeTotalContainer.setVisibility(View.GONE);
            membersRechargeLine.setVisibility(View.GONE);
            membersRechargeTag.setVisibility(View.GONE);
            membersRechargeTitle.setVisibility(View.GONE);
        } else {
            membersRechargeList.setVisibility(View.VISIBLE);
            membersRechargeTotalPrice.setVisibility(View.VISIBLE);
            membersRechargeTotalContainer.setVisibility(View.VISIBLE);
            membersRechargeLine.setVisibility(View.VISIBLE);
            membersRechargeTag.setVisibility(View.VISIBLE);
            membersRechargeTitle.setVisibility(View.VISIBLE);
            membersRechargeCount.setText(String.valueOf(newBeans.size()));
        }

        if (money_return.size() == 0) {
            memberRefundList.setVisibility(View.GONE);
            memberRefundTotalPrice.setVisibility(View.GONE);
            memberRefundTotalContainer.setVisibility(View.GONE);
            memberRefundLine.setVisibility(View.GONE);
            memberRefundTag.setVisibility(View.GONE);
            memberRefundTitle.setVisibility(View.GONE);
        } else {
            memberRefundList.setVisibility(View.VISIBLE);
            memberRefundTotalPrice.setVisibility(View.VISIBLE);
            memberRefundTotalContainer.setVisibility(View.VISIBLE);
            memberRefundLine.setVisibility(View.VISIBLE);
            memberRefundTag.setVisibility(View.VISIBLE);
            memberRefundTitle.setVisibility(View.VISIBLE);
            memberRefundCount.setText(String.valueOf(money_return.size()));
        }

        if (item_buy.size() == 0) {
            buyItemsList.setVisibility(View.GONE);
            buyItemsTotalPrice.setVisibility(View.GONE);
            buyItemsTotalContainer.setVisibility(View.GONE);
            buyItemsLine.setVisibility(View.GONE);
            buyItemsTag.setVisibility(View.GONE);
            buyItemsTitle.setVisibility(View.GONE);
        } else {
            buyItemsList.setVisibility(View.VISIBLE);
            buyItemsTotalPrice.setVisibility(View.VISIBLE);
            buyItemsTotalContainer.setVisibility(View.VISIBLE);
            buyItemsLine.setVisibility(View.VISIBLE);
            buyItemsTag.setVisibility(View.VISIBLE);
            buyItemsTitle.setVisibility(View.VISIBLE);
            buyItemsCount.setText(String.valueOf(item_buy.size()));
        }

        if (item_delete.size() == 0) {
            removePurchasedList.setVisibility(View.GONE);
            removePurchasedTotalPrice.setVisibility(View.GONE);
            removePurchasedTotalContainer.setVisibility(View.GONE);
            removePurchasedLine.setVisibility(View.GONE);
            removePurchasedTag.setVisibility(View.GONE);
            removePurchasedTitle.setVisibility(View.GONE);
        } else {
            removePurchasedList.setVisibility(View.VISIBLE);
            removePurchasedTotalPrice.setVisibility(View.VISIBLE);
            removePurchasedTotalContainer.setVisibility(View.VISIBLE);
            removePurchasedLine.setVisibility(View.VISIBLE);
            removePurchasedTag.setVisibility(View.VISIBLE);
            removePurchasedTitle.setVisibility(View.VISIBLE);
            removePurchasedCount.setText(String.valueOf(item_delete.size()));
        }

        // All four recharge-based lists share one row layout and one adapter type, differing only
        // in the list they are given.
        membersRechargeList.setAdapter(new InOutRechargeAdapter(activity, newBeans, R.layout.list_item_inout_stat_all_part_details));
        buyItemsList.setAdapter(new InOutRechargeAdapter(activity, item_buy, R.layout.list_item_inout_stat_all_part_details));
        memberRefundList.setAdapter(new InOutRechargeAdapter(activity, money_return, R.layout.list_item_inout_stat_all_part_details));
        removePurchasedList.setAdapter(new InOutRechargeAdapter(activity, item_delete, R.layout.list_item_inout_stat_all_part_details));
        // Refund and deletion totals are shown as magnitudes of their sums, so refunds of -50 and
        // -30 sum to -80 and display as 80. The absolute value is taken after summing, so mixed
        // entries of +50 and -30 show 20. Recharge and purchase totals keep their sign.
        membersRechargeTotalPrice.setText("￥" + CommonUtils.formatMoney(total_newBeans));
        memberRefundTotalPrice.setText("￥" + CommonUtils.formatMoney(Math.abs(total_money_return)));
        buyItemsTotalPrice.setText("￥" + CommonUtils.formatMoney(total_item_buy));
        removePurchasedTotalPrice.setText("￥" + CommonUtils.formatMoney(Math.abs(total_item_delete)));

        // Each recharge-based list opens the member detail screen for the member of the tapped
        // row, looked up by position in the list its adapter was built from.
        membersRechargeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMemberDetail(newBeans.get(position).getMember());
            }
        });
        buyItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMemberDetail(item_buy.get(position).getMember());
            }
        });
        memberRefundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMemberDetail(money_return.get(position).getMember());
            }
        });
        removePurchasedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMemberDetail(item_delete.get(position).getMember());
            }
        });
        // Vouchers are split by exact category match into income and expense lists; a category
        // matching neither case is left out of both lists and every total.
        final List<ResponseQueryInoutDetail.InOutDetailBean.VoucherListBean> voucherfs = data.getIn_out_detail().getVoucher_list();
        final List<ResponseQueryInoutDetail.InOutDetailBean.VoucherListBean> this_income = new ArrayList<ResponseQueryInoutDetail.InOutDetailBean.VoucherListBean>();
        final List<ResponseQueryInoutDetail.InOutDetailBean.VoucherListBean> this_payout = new ArrayList<ResponseQueryInoutDetail.InOutDetailBean.VoucherListBean>();
        float this_income_total = 0.0f;
        float this_payout_total = 0.0f;
        for (ResponseQueryInoutDetail.InOutDetailBean.VoucherListBean bean : voucherfs) {
            switch (bean.getCategory()) {
                case "收入":
                    this_income.add(bean);
                    this_income_total = this_income_total + bean.getPrice();
                    break;
                case "支出":
                    this_payout.add(bean);
                    this_payout_total = this_payout_total + bean.getPrice();
                    break;
            }
        }

        // The daily income and expense sections follow the same show or hide pattern, keyed on
        // their own list sizes.
        if (this_income.size() == 0) {
            dailyIncomeList.setVisibility(View.GONE);
            dailyIncomeTotalPrice.setVisibility(View.GONE);
            dailyIncomeTotalContainer.setVisibility(View.GONE);
            dailyIncomeLine.setVisibility(View.GONE);
            dailyIncomeTag.setVisibility(View.GONE);
            dailyIncomeTitle.setVisibility(View.GONE);
        } else {
            dailyIncomeList.setVisibility(View.VISIBLE);
            dailyIncomeTotalPrice.setVisibility(View.VISIBLE);
            dailyIncomeTotalContainer.setVisibility(View.VISIBLE);
            dailyIncomeLine.setVisibility(View.VISIBLE);
            dailyIncomeTag.setVisibility(View.VISIBLE);
            dailyIncomeTitle.setVisibility(View.VISIBLE);
            dailyIncomeCount.setText(String.valueOf(this_income.size()));
        }
        if (this_payout.size() == 0) {
            dailyExpensesList.setVisibility(View.GONE);
            dailyExpensesTotalPrice.setVisibility(View.GONE);
            dailyExpensesTotalContainer.setVisibility(View.GONE);
            dailyExpensesLine.setVisibility(View.GONE);
            dailyExpensesTag.setVisibility(View.GONE);
            dailyExpensesTitle.setVisibility(View.GONE);
        } else {
            dailyExpensesList.setVisibility(View.VISIBLE);
            dailyExpensesTotalPrice.setVisibility(View.VISIBLE);
            dailyExpensesTotalContainer.setVisibility(View.VISIBLE);
            dailyExpensesLine.setVisibility(View.VISIBLE);
            dailyExpensesTag.setVisibility(View.VISIBLE);
            dailyExpensesTitle.setVisibility(View.VISIBLE);
            dailyExpensesCount.setText(String.valueOf(this_payout.size()));
        }

        dailyIncomeList.setAdapter(new VoucherListAdapter(activity, this_income, R.layout.list_item_inout_stat_all_part_details));
        dailyExpensesList.setAdapter(new VoucherListAdapter(activity, this_payout, R.layout.list_item_inout_stat_all_part_details));
        dailyIncomeTotalPrice.setText("￥" + CommonUtils.formatMoney(this_income_total));
        // Like refunds and deletions, the expense total is displayed as the absolute value of its
        // sum.
        dailyExpensesTotalPrice.setText("￥" + CommonUtils.formatMoney(Math.abs(this_payout_total)));
        // Overall income adds voucher income, purchases, paid orders and recharges as signed sums;
        // for example 100 + 20 + 300 + 50 gives 470.
        totalIncomePrice.setText("￥" + CommonUtils.formatMoney(this_income_total + total_item_buy + payOrdersTotal + total_newBeans));
        // Overall payout adds the absolute values of the expense, refund and deletion sums; for
        // example |-30| + |-80| + |-10| gives 120.
        totalPayoutPrice.setText("￥" + CommonUtils.formatMoney(Math.abs(this_payout_total) + Math.abs(total_money_return) + Math.abs(total_item_delete)));
        // Net is overall income minus overall payout, for example 470 - 120 = 350; it goes
        // negative when payouts exceed income and is formatted with its sign.
        float totalSum = (this_income_total + total_item_buy + payOrdersTotal + total_newBeans) - (Math.abs(this_payout_total) + Math.abs(total_money_return) + Math.abs(total_item_delete));
        totalPrice.setText("￥" + CommonUtils.formatMoney(totalSum));
        // The divider above the totals is hidden only when all seven lists are empty; the three
        // total texts are still written, which then come to zero.
        if (this_payout.size() == 0 && this_income.size() == 0 && item_buy.size() == 0 && money_return.size() == 0 && newBeans.size() == 0 && item_delete.size() == 0 && payOrders.size()==0) {
            totalLine.setVisibility(View.GONE);
        } else {
            totalLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a MemberBindInfo carrying only the member value from a recharge record as its card
     * number, and opens the member detail fragment with it.
     */
    private void openMemberDetail(String mid) {
        MemberBindInfo memberBindInfo = new MemberBindInfo();
        memberBindInfo.cardNum = mid;
        Parcel parcel = Parcel.obtain();
        memberBindInfo.writeToParcel(parcel);
        // Rewinds the parcel after writing; marshall then supplies the raw bytes placed in the
        // intent before the parcel is recycled.
        parcel.setDataPosition(0);
        // SmartFragmentActivity is told which fragment to host by class name. The "extra_data" key
        // carries marshalled parcel bytes here, whereas this fragment reads the same key from its
        // own intent as a JSON string.
        Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", VipDetailFragment.class.getName());
        intent.putExtra("extra_data", parcel.marshall());
        parcel.recycle();
        getActivity().startActivity(intent);
        // Same slide-in transition as the order detail launch, matching the slide-out used by the
        // back button.
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * onStart and onStop only delegate; loading is tied to onShow, not to these lifecycle calls.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
