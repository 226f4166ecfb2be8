/*
 * Lists the individual payments of one pay type within a date range, one row per payment showing
 * plate number, order creation time, payment time and amount. onAttach reads the pay type id,
 * display name and start and end dates from the "bundle" extra of the hosting activity's intent.
 * When the view exists and is visible, onShow calls loadDetails, which sends the id and dates to
 * the finance stat-detail endpoint and hands the parsed pay_type_list to the adapter. Tapping a
 * row opens the order details for that row's collect order id, and a RESULT_OK return for request
 * 1 reloads the list.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.business.ui.activity.OrderDetailsActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.model.OrderPayDetailListInfo;
import com.taltafen.mini.util.BaseRecyclerAdapter;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.ItemViewHolder;
import com.taltafen.mini.util.JsonHelper;
import com.taltafen.mini.util.http.Call;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.StringCallback;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderPayDetailFragment extends BaseFragment {

    private FragmentActivity activity;

    private com.taltafen.mini.main.ui.widget.ActionBar actionBar;

    private RecyclerView recyclerView;

    private BaseRecyclerAdapter<OrderPayDetailListInfo.Pay_type_listEntity> adapter;
    private Context context;
    private long payTypeId;
    private String name;
    /**
     * The start and end dates arrive already formatted as strings and are sent unchanged as the
     * start_date and end_date parameters.
     */
    private String startTime,endTime;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.activity = getActivity();
        // The activity is kept for starting screens and reporting errors; the app context is used
        // to build the list divider.
        this.context = InitApp.getAppContext();

        // The caller packs its arguments into a nested Bundle under "bundle". This reads them from
        // the activity's intent, so the fragment depends on being hosted by the activity that was
        // started with them.
        Bundle intent = activity.getIntent().getBundleExtra("bundle");
        // A missing id defaults to 0, which loadDetails treats as "nothing to load", leaving the
        // list empty.
        payTypeId = intent.getLong("id",0);
        name = intent.getString("name");
        startTime = intent.getString("startTime");
        endTime = intent.getString("endTime");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orderpay_detail,container,false);
        initViews(view);

        viewCreated = true;
        // As in the other screens, a show that arrived before the view existed is replayed once
        // the views are built.
        if (visible)
            onShow();
        return view;
    }

    private void initViews(View view) {
        actionBar = (com.taltafen.mini.main.ui.widget.ActionBar) view.findViewById(R.id.action_bar);

        // Without a name the action bar keeps whatever title the layout gives it.
        if(name!=null)
            actionBar.titleView.setText(name+"支付统计");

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

        recyclerView = (RecyclerView) view.findViewById(R.id.recy_detail);

        // The adapter starts with null items; rows appear only after loadDetails calls setItems,
        // and the empty layout set below covers the gap.
        adapter = new BaseRecyclerAdapter<OrderPayDetailListInfo.Pay_type_listEntity>(activity,null,R.layout.list_item_orderpay_detail) {
            @Override
            public void convert(ItemViewHolder viewHolder, OrderPayDetailListInfo.Pay_type_listEntity item, int position) {
                viewHolder.setText(R.id.tv_name,item.getPlate_num());

                // Both timestamps are in seconds and are scaled to milliseconds before formatting
                // to date and minute.
                viewHolder.setText(R.id.tv_create_order,"开单时间: "+DateUtils.formatDateMinute(item.getCollect_order_create_ts()*1000L));

                viewHolder.setText(R.id.tv_pay_type,"支付时间: "+DateUtils.formatDateMinute(item.getCreate_timestamp()*1000L));

                viewHolder.setText(R.id.tv_money, CommonUtils.formatMoney(item.getPrice()));
            }
        };

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, ItemViewHolder viewHolder, int position) {

                // A tap that arrives while the activity is gone or finishing is ignored, so no
                // screen is started on a dying activity.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // The collect order id is what the details screen receives as its order sequence
                // number.
                long id = adapter.getItem(position).getCollect_order_id();
                Intent intent = new Intent(activity, OrderDetailsActivity.class);
                intent.putExtra("extra_order_seqnum", id);
                // Request code 1 is the one onActivityResult checks before reloading.
                activity.startActivityForResult(intent,1);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        adapter.setEmptyLayout(R.layout.layout_empty_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

    }

    @Override
    public void onShow() {
        super.onShow();
        if(viewCreated)
            loadDetails();
    }

    private void loadDetails() {
        // Requests are sent only for a positive pay type id.
        if(payTypeId>0){

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("pay_type_id",payTypeId+""));
            nameValuePairs.add(new BasicNameValuePair("start_date",startTime));
            nameValuePairs.add(new BasicNameValuePair("end_date",endTime));

            HttpManager.getInstance().newCall(HttpManager.getInstance().buildUrl(ApiConfig.financePath,
                    ApiConfig.queryPayOrderStatDetailPath), nameValuePairs).enqueue(new StringCallback() {
                @Override
                protected boolean shouldNotify(Call call) {
                    return false;
                }

                @Override
                protected void onFailure(Call call, Exception e) {

                }

                @Override
                protected void onResponse(Call call, Result result) {
                    if (result.statusCode == 200) {
                        // The response summary is parsed as OrderPayDetailListInfo, and its pay
                        // type list replaces the adapter's items wholesale.
                        OrderPayDetailListInfo detailInfo = JsonHelper.getGson().fromJson(result.summary, OrderPayDetailListInfo.class);
                        adapter.setItems(detailInfo.getPay_type_list());
                    } else {
                        result.handleError(activity);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with RESULT_OK reloads; a back press without a result leaves the list as
        // it was.
        if (requestCode == 1&&resultCode == Activity.RESULT_OK){
            loadDetails();
        }
    }
}
