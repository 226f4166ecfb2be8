/*
 * Lists the income and expense vouchers for one period, optionally limited to one type. onAttach
 * reads the period, type and name from the host activity's intent. onCreateView builds the list,
 * and once the view exists and the fragment is visible, onShow runs loadVouchers, which queries
 * the server and passes the voucher list to the adapter. Tapping a row opens the edit screen with
 * request code 1, and a RESULT_OK from it reloads the list.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.R;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.model.DailyListInfo;
import com.taltafen.mini.model.TicketInfo;
import com.taltafen.mini.util.BaseRecyclerAdapter;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.ItemViewHolder;
import com.taltafen.mini.util.JsonHelper;
import com.taltafen.mini.util.http.Call;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.StringCallback;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class DailyListFragment extends BaseFragment {

    /**
     * Application context taken in onAttach and used for the adapter, layout manager, divider
     * drawable and toasts.
     */
    private Context context;
    private Activity activity;
    private ActionBar actionBar;
    private RecyclerView recyclerView;
    /**
     * Only 1 and 2 add a type filter to the request; any other value, including 0 when the extra
     * is missing, queries without one.
     */
    private int listType;
    private String ticketTypeName;
    /**
     * Bounds in milliseconds; a missing extra defaults to the moment of attaching, so equal bounds
     * pass the check in loadVouchers.
     */
    private long startTime;
    private long endTime;
    /**
     * Created with no data in initViews and filled only by a successful loadVouchers response.
     */
    private BaseRecyclerAdapter<TicketInfo> ticketAdapter;

    /**
     * The extras are read here, before any view exists, so initViews can already put the type name
     * in the title.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx.getApplicationContext();
        activity = this.getActivity();
        Intent it = activity.getIntent();
        listType = it.getIntExtra("action_ticket_list_type", 0);
        ticketTypeName = it.getStringExtra("action_ticket_type_name");
        long now = System.currentTimeMillis();
        startTime = it.getLongExtra("action_ticket_starttime", now);
        endTime = it.getLongExtra("action_ticket_endttime", now);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dailylist, container, false);
        initViews(view);
        // The flag is set before onShow is called so that onShow's own viewCreated check lets the
        // load through; if the fragment is not yet visible, a later onShow does the loading.
        viewCreated = true;
        if (visible) {
            onShow();
        }

        return view;
    }

    private void initViews(View view) {
        actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        if (!TextUtils.isEmpty(ticketTypeName)) {
            actionBar.titleView.setText("日常收支列表-" + ticketTypeName);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recy);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                // getActivity can be null if the click arrives after the fragment is detached.
                if(activity != null){
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                }
            }
        });

        ticketAdapter = new BaseRecyclerAdapter<TicketInfo>(context,null,R.layout.list_item_dailylist) {

            @Override
            public void convert(ItemViewHolder holder, TicketInfo ticketInfo, int position) {
                holder.setText(R.id.category_name,ticketInfo.getCategory_name());
                // The submit timestamp is in seconds, so it is scaled to milliseconds before
                // formatting.
                holder.setText(R.id.input_dt,DateUtils.formatDateMinute(ticketInfo.getSubmit_timestamp()*1000L));
                holder.setText(R.id.description,ticketInfo.getDesc());
                holder.setText(R.id.pay_type_name,ticketInfo.getPay_type());
                String flowType = ticketInfo.getCategory();
                // Only a category equal to the revenue string gets a plus sign; any other
                // category, including null, shows a minus. For example, price 12.5 with the
                // revenue category reads "+" followed by formatMoney(12.5).
                if(getString(R.string.revenue).equals(flowType)){
                    holder.setText(R.id.amount,"+"+ CommonUtils.formatMoney(ticketInfo.getPrice()));
                }else{
                    holder.setText(R.id.amount,"-"+ CommonUtils.formatMoney(ticketInfo.getPrice()));
                }
            }
        };
        recyclerView.setAdapter(ticketAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration it = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        it.setDrawable(ContextCompat.getDrawable(context,R.drawable.list_divider));
        recyclerView.addItemDecoration(it);

        ticketAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, ItemViewHolder holder, int position) {
                TicketInfo info = ticketAdapter.getItem(position);
                Intent intent = new Intent(activity, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name",EditTicketFragment.class.getName());
                // The ticket is written into a pooled Parcel and copied out as a byte array by
                // marshall, and the Parcel is then recycled; the edit screen has to rebuild the
                // TicketInfo from those bytes.
                Parcel parcel = Parcel.obtain();
                info.writeToParcel(parcel);
                parcel.setDataPosition(0);
                intent.putExtra("extra_data",parcel.marshall());
                parcel.recycle();
                // Request code 1 is the code onActivityResult checks before reloading.
                activity.startActivityForResult(intent,1);
                activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
            }
        });
    }


    @Override
    public void onShow() {
        super.onShow();
        // Loads only after onCreateView has set up the list, since loadVouchers writes into
        // ticketAdapter.
        if (viewCreated) {
           loadVouchers();
        }
    }

    private void loadVouchers(){
        // An end before the start or a non-positive end gets a toast and no request; equal bounds
        // are accepted.
        if(endTime < startTime || endTime <= 0){
            CommonUtils.showToast(context, "时间区间选择错误");
            return;
        }

        String typeStr = "";
        String typeName = "";
        // Type 1 sends type "100" and type 2 sends "101", each with the type name; no other type
        // sends the name.
        if(listType == 1){
            typeStr = "100";
            typeName = ticketTypeName;
        } else if(listType == 2){
            typeStr = "101";
            typeName = ticketTypeName;
        }

        // Optional parameters are added only when non-empty. For example, listType 0 sends just
        // start_date and end_date, formatted from the millisecond bounds.
        ArrayList<BasicNameValuePair> paramPairs = new ArrayList<BasicNameValuePair>();
        if(!TextUtils.isEmpty(typeName)){
            paramPairs.add(new BasicNameValuePair("name",typeName));
        }

        if(!TextUtils.isEmpty(typeStr)){
            paramPairs.add(new BasicNameValuePair("type",typeStr));
        }

        paramPairs.add(new BasicNameValuePair("start_date", DateUtils.formatDate(startTime)));
        paramPairs.add(new BasicNameValuePair("end_date", DateUtils.formatDate(endTime)));

        String url = StorageConfig.baseUrl + ApiConfig.financePath + ApiConfig.apiPath
                + ApiConfig.queryVoucherDetailListPath;
        HttpManager.getInstance()
                .newCall(url, paramPairs)
                .enqueue(new StringCallback() {
                    // Transport failures are ignored, so the list keeps whatever it showed before.
                    @Override
                    protected void onFailure(Call call, Exception exception) {}

                    @Override
                    protected boolean shouldNotify(Call call) {
                        return false;
                    }

                    @Override
                    protected void onResponse(Call call, Result result) {
                        // Only status 200 is parsed: the JSON in summary becomes a DailyListInfo
                        // whose voucher list replaces the adapter data. Other codes go to
                        // handleError with the host activity.
                        if (result.statusCode == 200) {
                            DailyListInfo dailyListInfo = JsonHelper.getGson().fromJson(result.summary,
                                    DailyListInfo.class);
                            ticketAdapter.setData(dailyListInfo.getVoucher_list());
                        } else {
                            result.handleError(activity);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 with RESULT_OK marks the host activity RESULT_OK as well and reloads with the
        // same period and filter.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            if(activity != null){
                activity.setResult(Activity.RESULT_OK);
            }
            loadVouchers();
        }

    }
}
