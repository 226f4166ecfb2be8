/*
 * Shows a filterable, paged list of orders fetched by a PagedRecordLoader, with a count and
 * total-price summary. The intent's "extra_stat" value sets the loader's sort order and page size,
 * and it decides which summary rows appear and how the total is computed. The loader reports
 * progress to uiHandler as what=1 messages whose arg1 gives the stage; each stage redraws the list
 * from the loader's records through refreshList. Typing in the filter box is debounced for 500 ms
 * before the keywords are passed to the loader. The loader is reset on every resume, and tapping a
 * row opens OrderDetailsActivity with the marshalled order.
 */
package com.taltafen.mini.business.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.loader.PagedRecordLoader;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.BottomScrollListener;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.ProcessGuard;
import com.umeng.analytics.MobclickAgent;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class OrderListActivity extends Activity implements TextWatcher,
        AdapterView.OnItemClickListener {
    private static final String TAG = OrderListActivity.class.getSimpleName();
    private Context appContext;

    // common widgets
    private ListView listView;
    private TextView emptyView;
    private EditText filterEdit;
    private View totalPriceContainer;
    private View totalCountContainer;
    private TextView totalCountTitle;
    private TextView totalPriceText;
    private TextView totalCountText;
    private ImageButton refreshButton;
    private View footerView;
    private OrderAdapter adapter;
    private String title;
    private PagedRecordLoader loader;
    /**
     * Only used to seed the filter box; the typed text itself goes to the loader as keywords.
     */
    private String filterText = "";
    /**
     * The value from "extra_stat", defaulting to 100. Only 100, 101 and 102 change the layout or
     * totals.
     */
    private int statusType;
    /**
     * Built once and then reused for every debounced filter change.
     */
    private Runnable filterRunnable;

    /**
     * Receives the loader's status messages on the main thread.
     */
    final MessageHandler uiHandler = new MessageHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        ProcessGuard.getInstance(appContext).addEntry(TAG);

        setContentView(R.layout.activity_collect_order_list);
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        title = intent.getStringExtra("extra_title");
        loader = new PagedRecordLoader(this);
        statusType = intent.getIntExtra("extra_stat", 100);
        loader.setSortOrder(statusType);
        // Status 101 loads 500 records per page; every other status loads 25.
        loader.setPageSize(statusType == 101 ? 500 : 25);
        // The id 1 matches the what value that MessageHandler dispatches on.
        loader.addListener(uiHandler, 1);
        adapter = new OrderAdapter(appContext);
        initViews();
        // Shows whatever the loader already holds; onResume then resets it to fetch fresh data.
        refreshList();
    }

    private void initViews() {
        ActionBar mActionBar = (ActionBar) findViewById(R.id.action_bar);
        mActionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        if (!TextUtils.isEmpty(title)) {
            mActionBar.titleView.setText(title);
        }
        refreshButton = mActionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.reset();
            }
        });

        filterEdit = (EditText) findViewById(R.id.filter_edit_text);
        filterEdit.setText(filterText);
        filterEdit.requestFocus();
        filterEdit.addTextChangedListener(this);
        LayoutInflater layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A "load more" footer that refreshList attaches or detaches after each update.
        footerView = layoutInflater.inflate(R.layout.view_load_more, null);

        // initialize the list
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = (TextView) findViewById(R.id.list_empty_view);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        BottomScrollListener listener = new BottomScrollListener();
        listView.setOnScrollListener(listener);
        listener.setLoadMoreListener(new BottomScrollListener.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A new page is requested on reaching the bottom, unless the loader's state is 5.
                if (5 != loader.getState()) {
                    loader.loadNextPage();
                }
            }
        });


        totalCountContainer = findViewById(R.id.total_count_container);
        totalPriceContainer = findViewById(R.id.total_price_container);
        // Statuses 100 and 102 show only the count row, with a changed title; 101 shows both rows.
        // Other values keep the layout's default visibility.
        if(statusType == 102 || statusType == 100){
            totalCountContainer.setVisibility(View.VISIBLE);
            totalPriceContainer.setVisibility(View.GONE);
            totalCountTitle = (TextView) findViewById(R.id.total_count_title);
            totalCountTitle.setText("订单数量：");
        }else if(statusType == 101){
            totalCountContainer.setVisibility(View.VISIBLE);
            totalPriceContainer.setVisibility(View.VISIBLE);
        }
        totalPriceText = (TextView) findViewById(R.id.total_price);
        totalCountText = (TextView) findViewById(R.id.total_count);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CarOrderItem order = adapter.getOrderAt(position);
        if (order != null) {
            // The order goes to the details screen as marshalled Parcel bytes plus its seqnum. The
            // Parcel can be recycled once marshall() has produced the byte array.
            Parcel temp = Parcel.obtain();
            temp.setDataPosition(0);
            order.writeToParcel(temp);
            Intent intent = new Intent(OrderListActivity.this, OrderDetailsActivity.class);
            intent.putExtra("extra_order_seqnum", order.seqnum);
            intent.putExtra("extra_data", temp.marshall());
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            temp.recycle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Each return to this screen reloads the list from the start.
        loader.reset();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before cancelling, so the loader no longer messages this
        // activity once it is destroyed.
        if (loader != null) {
            loader.removeListener(uiHandler);
            loader.cancel();
        }

        super.onDestroy();

        ProcessGuard.getInstance(appContext).removeEntry(TAG);
    }

    public void refreshList() {
        // Whitespace-only filter text does not count as a search.
        boolean searchMode = !TextUtils.isEmpty(filterEdit.getText().toString().trim());
        ArrayList<CarOrderItem> orders = new ArrayList<CarOrderItem>();
        // The adapter gets its own copy of the loader's records.
        orders.addAll(loader.getRecords());
        adapter.setOrders(orders);
        adapter.notifyDataSetChanged();

        try {
            // The footer is removed first so it is never added twice. It is re-added only when not
            // searching and the loader state is not 5. Any exception from the footer calls is
            // ignored.
            listView.removeFooterView(footerView);
            if (!searchMode && loader.getState() != 5) {
                listView.addFooterView(footerView);
            }
        } catch (Exception ignore) {
        }
        int count = 0;
        // For status 101 the total is the sum of projectTotal minus payTotal over the loaded
        // orders. For example, orders of (300, 100) and (50, 50) give 200 + 0 = 200, shown as "￥"
        // followed by formatMoney(200), with a count of 2.
        if(statusType == 101){
            double totalPrice = 0;
            for(CarOrderItem item:orders){
                totalPrice += (item.projectTotal - item.payTotal);
                count++;
            }
            totalPriceText.setText("￥"+ CommonUtils.formatMoney(totalPrice));
            totalCountText.setText(String.valueOf(count));
        }else{
            // For other statuses the total comes from the loader, and the count is the number of
            // records loaded so far.
            totalPriceText.setText("￥"+ CommonUtils.formatMoney(loader.getTotalAmount()));
            totalCountText.setText(String.valueOf(orders.size()));
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // The runnable reads the Editable passed to the first call, at the time it runs.
        if (filterRunnable == null) {
            filterRunnable = new Runnable() {
                @Override
                public void run() {
                    loader.setKeywords(s.toString());
                }
            };
        }

        // Each keystroke cancels the pending filter and reposts it, so the loader receives the
        // keywords only after 500 ms without further changes.
        refreshButton.removeCallbacks(filterRunnable);
        refreshButton.postDelayed(filterRunnable, 500);
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleStatusMessage(msg);
                    break;

                default:
                    break;
            }
        }

        private void handleStatusMessage(Message msg) {
            switch (msg.arg1) {
                // Stage 1 spins the refresh icon and shows the loading text. Stages 2 and 3 only
                // redraw the list.
                case 1:
                    if (refreshButton != null) {
                        refreshButton.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.rotate_circle));
                    }

                    emptyView.setText(R.string.empty_view_text_loading);
                    break;
                case 2:
                    refreshList();
                    break;
                case 3:
                    refreshList();
                    break;
                // Stage 4 stops the spinner, shows the done text and redraws the list. A Result
                // with a non-200 status then has its error handled against this activity.
                case 4:
                    if (refreshButton != null) {
                        refreshButton.clearAnimation();
                    }

                    emptyView.setText(R.string.empty_view_text_done);
                    refreshList();

                    if (msg.obj instanceof Result) {
                        Result result = (Result) msg.obj;
                        if (result.statusCode != HttpURLConnection.HTTP_OK) {
                            result.handleError(OrderListActivity.this);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }
}
