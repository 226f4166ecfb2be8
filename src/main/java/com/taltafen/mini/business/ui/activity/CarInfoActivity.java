/*
 * Shows one car, found by the plate in the launching intent. A car query fills the car details and
 * the member row, a mechanic-record query fills the latest maintenance record, CarOrderLoader
 * pages the car's orders into a list, and a dialog runs its own car query to list coupons. Each
 * query task sits in a field while it runs, and a later call made during that time starts nothing.
 * Results are moved onto the UI thread, through runOnUiThread, a Handler post or MessageHandler,
 * before views change. onResume re-runs the car and maintenance queries and resets the order
 * loader. Other screens receive their data as marshalled Parcel bytes under "extra_data".
 */
package com.taltafen.mini.business.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.loader.CarOrderLoader;
import com.taltafen.mini.business.a.b.CarInfo;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.business.a.b.CouponData;
import com.taltafen.mini.business.a.b.MemberBindInfo;
import com.taltafen.mini.business.a.b.CarInfo2;
import com.taltafen.mini.business.a.b.MemberData;
import com.taltafen.mini.business.request.CreateOrderTask;
import com.taltafen.mini.business.request.QueryCarTask;
import com.taltafen.mini.business.request.QueryMechanicRecordTask;
import com.taltafen.mini.business.ui.member.AddVipCardFragment;
import com.taltafen.mini.business.ui.member.CarEditFragment;
import com.taltafen.mini.business.ui.member.VipDetailFragment;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.BottomScrollListener;
import com.taltafen.mini.response.ResponseQueryCar;
import com.taltafen.mini.response.ResponseQueryMechanicRecord;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.ProcessGuard;
import com.umeng.analytics.MobclickAgent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is also the order list's item-click listener, so onItemClick below receives taps on
 * order rows.
 */
public class CarInfoActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Key under which this screen registers with ProcessGuard in onCreate and unregisters in
     * onDestroy.
     */
    private static final String TAG = CarInfoActivity.class.getSimpleName();

    /**
     * Application context, not the activity. It is used for inflating, animations, toasts and the
     * create-order task, while dialogs and screen launches use the activity itself.
     */
    private Context context;

    /**
     * Required plate from the "extra_car_plate" extra. Every query built later reads it, and a
     * successful edit replaces it in onActivityResult.
     */
    private String carPlate;
    /**
     * Last car query answered with status 200. It stays null until then, which is why the car row
     * click checks it before reading it.
     */
    private ResponseQueryCar carInfoResponse;
    /**
     * Non-null only while an order creation is running, so repeated taps on the action do not
     * create a second order.
     */
    private CreateOrderTask createOrderTask;

    // Action bar
    private ActionBar actionBar;
    private ImageButton refreshButton;

    // Car info
    private TextView plateNumView;
    private TextView brandView;
    private TextView ownerView;
    private TextView remarkView;

    private View memberView;
    private View notMemberView;
    private TextView notMemberTextView;
    private TextView memberCardNumView;
    private TextView memberNameView;
    private TextView memberRemainingView;

    private TextView maintenanceRecordView;
    private TextView maintenanceRecordTitleView;
    private View maintenanceRecordLineView;

    private LinearLayout couponUseLayout;
    private TextView couponCountView;
    /**
     * Built once in initViews. Its constructor already starts the coupon query.
     */
    private CouponDialog couponDialog;
    /**
     * Non-null only while a maintenance query is in flight. The callback clears it so the next
     * onResume can query again.
     */
    private QueryMechanicRecordTask mechanicRecordQueryTask = null;

    // Order list
    private OrderAdapter orderAdapter;
    private ListView listView;
    private TextView emptyView;
    private View loadMoreView;

    /**
     * Replaced with a new loader for the new plate when the edit screen returns OK.
     */
    private CarOrderLoader orderListLoader;

    /**
     * Created as a field on the UI thread, so loader states and coupon errors sent to it are
     * handled on the main looper.
     */
    final MessageHandler messageHandler = new MessageHandler();
    /**
     * Main-thread handler that carries order creation results back before any screen is started.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored first because ProcessGuard, initViews and the tasks
        // all read it.
        this.context = getApplicationContext();

        ProcessGuard.getInstance(context).addEntry(TAG);

        setContentView(R.layout.activity_collect_car_info);

        // Get car plate
        Intent data = getIntent();
        // With no intent or an empty plate, the activity finishes before any views are bound or
        // queries started.
        if (data == null) {
            finish();
        } else {
            carPlate = data.getStringExtra("extra_car_plate");
            if (TextUtils.isEmpty(carPlate)) {
                finish();
            } else {
                // initViews must come before loadCarInfo, because loadCarInfo starts an animation
                // on refreshButton, which initViews creates.
                initViews();

                loadCarInfo();
            }
        }
    }

    private void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        // Back closes the screen with the reverse of the slide animation used when opening detail
        // screens.
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // The text action creates a new order for whatever carPlate holds at tap time.
        actionBar.addRightTextItem("开单", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrder(carPlate);
            }
        });

        // Refresh re-runs the car query and restarts the order list. The button is also the
        // spinner that loadCarInfo and MessageHandler animate.
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadCarInfo();

                        orderListLoader.reset();
                    }
                });
        refreshButton.setVisibility(View.GONE);

        plateNumView = (TextView) findViewById(R.id.platenum);
        brandView = (TextView) findViewById(R.id.brand);
        ownerView = (TextView) findViewById(R.id.owner);
        remarkView = (TextView) findViewById(R.id.remark);

        memberView = findViewById(R.id.is_member);
        notMemberView = findViewById(R.id.not_member);
        notMemberTextView = (TextView) findViewById(R.id.not_member_text);
        memberCardNumView = (TextView) findViewById(R.id.member_card_num);
        memberNameView = (TextView) findViewById(R.id.member_name);
        memberRemainingView = (TextView) findViewById(R.id.member_remaining);

        maintenanceRecordView = (TextView) findViewById(R.id.mr);
        maintenanceRecordTitleView  = (TextView) findViewById(R.id.mr_title);
        maintenanceRecordLineView  = findViewById(R.id.mr_line);


        // The car row opens the edit screen only after a car query has succeeded. Before that the
        // click does nothing.
        View car = findViewById(R.id.car);
        car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(null != carInfoResponse && null != carInfoResponse.getCar()){

                    // Every car field is copied into a CarInfo, written into the parcel and
                    // rewound. The parcel's raw bytes travel as "extra_data" and the parcel is
                    // recycled once marshalled.
                    Parcel data = Parcel.obtain();
                    CarInfo carInfo = new CarInfo();

                    carInfo.plateNum = carInfoResponse.getCar().getPlatenum();
                    carInfo.brand = carInfoResponse.getCar().getBrand();
                    carInfo.color = carInfoResponse.getCar().getColor();
                    carInfo.engineNum = carInfoResponse.getCar().getEngine_num();
                    carInfo.id = carInfoResponse.getCar().getId();
                    carInfo.insuranceExpireDt = carInfoResponse.getCar().getInsurance_expire_dt();
                    carInfo.insuranceExpireTimestamp = carInfoResponse.getCar().getInsurance_expire_timestamp();
                    carInfo.model = carInfoResponse.getCar().getModel();
                    carInfo.ownerName = carInfoResponse.getCar().getOwner_name();
                    carInfo.ownerPhone = carInfoResponse.getCar().getOwner_phone();
                    carInfo.remark = carInfoResponse.getCar().getRemark();
                    carInfo.tempFlag = carInfoResponse.getCar().getTemp_flag();
                    carInfo.vin = carInfoResponse.getCar().getVin();

                    carInfo.writeToParcel(data);
                    data.setDataPosition(0);

                    Intent intent = new Intent(CarInfoActivity.this, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name",
                            CarEditFragment.class.getName());
                    intent.putExtra("extra_data", data.marshall());
                    data.recycle();
                    // Request code 35 is the case that onActivityResult handles to pick up the
                    // edited plate.
                    startActivityForResult(intent, 35);

                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        });

        // Until the query returns, the header shows the intent's plate, or CommonUtils' default
        // text.
        plateNumView.setText(CommonUtils.plateNumberOrDefault(this, carPlate));

        // Must run before CouponDialog is built, because the coupon callback writes to
        // couponUseLayout and couponCountView, which initOrderList looks up.
        initOrderList();

        couponDialog = new CouponDialog(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the edit screen's request code 35 is acted on. Other results are ignored.
        switch (requestCode) {
            case 35:
                if (RESULT_OK == resultCode) {
                    // A successful edit replaces the plate. loadCarInfo and loadMechanicRecord
                    // read carPlate each time they build a task, and the order list gets a loader
                    // for it, so the next resume queries with the new value.
                    carPlate = data.getStringExtra("extra_car_plate");
                    // A new loader is bound to the new plate and registered with messageHandler,
                    // as in initOrderList.
                    orderListLoader = new CarOrderLoader(this, carPlate);
                    orderListLoader.addListener(messageHandler, 1);
                }
                break;
        }
    }

    private void initOrderList() {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated once here. updateOrderList removes it and adds it back as the
        // loader state changes.
        loadMoreView = layoutInflater.inflate(R.layout.view_load_more, null);

        // Registered with 1, the what value that MessageHandler routes to handleLoadState.
        orderListLoader = new CarOrderLoader(this, carPlate);
        orderListLoader.addListener(messageHandler, 1);

        orderAdapter = new OrderAdapter(context);

        listView = (ListView) findViewById(android.R.id.list);
        emptyView = (TextView) findViewById(R.id.list_empty_view);
        // handleLoadState switches this empty view between its loading and done texts.
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(this);
        listView.setAdapter(orderAdapter);

        // Set scroll listener
        BottomScrollListener listener = new BottomScrollListener();
        listView.setOnScrollListener(listener);
        listener.setLoadMoreListener(new BottomScrollListener.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No next page is requested while the loader reports state 5. updateOrderList also
                // leaves the footer off in that state.
                if (5 != orderListLoader.getState()) {
                    orderListLoader.loadNextPage();
                }
            }
        });

        couponUseLayout = (LinearLayout) findViewById(R.id.coupon_use);
        couponUseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not shown while the activity is finishing.
                if(!isFinishing()){
                    couponDialog.show();
                }
            }
        });

        couponCountView = (TextView) findViewById(R.id.coupon_count);


    }

    /**
     * Pushes the loader's filtered orders into the adapter, then rebuilds the footer. Removing the
     * footer first keeps it from being added twice. It comes back only when allDone is false and
     * the state is not 5. For example, handleLoadState case 2 passes true, so no footer is shown,
     * and case 3 passes false, so the footer returns unless the state is 5. Any exception from the
     * footer calls is swallowed.
     */
    public void updateOrderList(boolean allDone) {
        ArrayList<CarOrderItem> items = orderListLoader.getFilteredOrders();
        orderAdapter.setOrders(items);

        orderAdapter.notifyDataSetChanged();

        try {
            listView.removeFooterView(loadMoreView);
            if (!allDone && 5 != orderListLoader.getState()) {
                listView.addFooterView(loadMoreView);
            }
        } catch (Exception ex) {
            // Ignore...
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getOrderAt can return null for a position, and a tap there opens nothing.
        CarOrderItem orderItem = orderAdapter.getOrderAt(position);
        if (orderItem != null) {
            // The whole order item goes as parcel bytes, and its seqnum is also sent as its own
            // extra.
            Parcel parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            orderItem.writeToParcel(parcel);

            Intent intent = new Intent(this, OrderDetailsActivity.class);
            intent.putExtra("extra_order_seqnum", orderItem.seqnum);
            intent.putExtra("extra_data",
                    parcel.marshall());

            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

            // Recycling is safe here because marshall already copied the bytes into the intent.
            parcel.recycle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so Umeng analytics records the session time on this
        // screen.
        MobclickAgent.onResume(this);

        loadCarInfo();

        loadMechanicRecord();

        // Restarts the order list for the current loader, which may be the new one
        // onActivityResult just made.
        orderListLoader.reset();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        if (couponDialog != null && couponDialog.isShowing()) {
            couponDialog.dismiss();
        }
        super.onDestroy();
        ProcessGuard.getInstance(context).removeEntry(TAG);
    }

    /**
     * Reads carInfoResponse.getCar() for every field, so it runs only from loadCarInfo's callback,
     * after a status 200 result has been stored, on the UI thread.
     */
    public void bindCarInfo() {
        // The header switches from the intent's plate to the plate the server returned.
        plateNumView.setText(CommonUtils.plateNumberOrDefault(this, carInfoResponse.getCar().getPlatenum()));

        // Bind car info
        ArrayList<String> items = new ArrayList<String>();
        if(!TextUtils.isEmpty(carInfoResponse.getCar().getBrand())){
            items.add(carInfoResponse.getCar().getBrand());
        }

        // The model is always added, even when the brand is empty. CarInfo.modelName decides
        // its text.
        items.add(CarInfo.modelName(carInfoResponse.getCar().getModel()));
        // Brand and model are joined by CommonUtils.join. With an empty brand, only the model text
        // is shown.
        String text = CommonUtils.join(items);
        brandView.setText(text);

        // The same list is reused for the owner line. Name and phone are each added only when
        // non-empty, so with both empty an empty list is joined.
        items.clear();

        if (!TextUtils.isEmpty(carInfoResponse.getCar().getOwner_name())) {
            items.add(carInfoResponse.getCar().getOwner_name());
        }

        if (!TextUtils.isEmpty(carInfoResponse.getCar().getOwner_phone())) {
            items.add(carInfoResponse.getCar().getOwner_phone());
        }

        text = CommonUtils.join(items);
        ownerView.setText(text);

        // The remark row collapses entirely when there is no remark, rather than showing an empty
        // line.
        if(!TextUtils.isEmpty(carInfoResponse.getCar().getRemark())){
            remarkView.setVisibility(View.VISIBLE);
            remarkView.setText(carInfoResponse.getCar().getRemark());
        } else {
            remarkView.setVisibility(View.GONE);
        }

        // An empty member card number means no membership, and the row opens AddVipCardFragment
        // prefilled with this car and its owner. Otherwise the row shows the card number and opens
        // VipDetailFragment for it. The listeners read carInfoResponse when clicked, and each bind
        // sets fresh ones.
        if(TextUtils.isEmpty(carInfoResponse.getCar().getMember())){
            notMemberTextView.setText("非会员");
            findViewById(R.id.not_member).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CarInfoActivity.this, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name",
                            AddVipCardFragment.class.getName());

                    // Prefills the add-card form with one car (plate and brand) plus the owner's
                    // name and phone from the last car query.
                    MemberData data = new MemberData();
                    ArrayList<CarInfo2> cars = new ArrayList<CarInfo2>();
                    CarInfo2 car = new CarInfo2();
                    car.plateNum = carInfoResponse.getCar().getPlatenum();
                    car.brand = carInfoResponse.getCar().getBrand();
                    cars.add(car);
                    data.cars = cars;

                    data.name = carInfoResponse.getCar().getOwner_name();
                    data.phoneNum = carInfoResponse.getCar().getOwner_phone();

                    // Same parcel handoff as the car row: write, rewind, marshall into
                    // "extra_data", recycle.
                    Parcel parcel = Parcel.obtain();
                    data.writeToParcel(parcel);
                    parcel.setDataPosition(0);
                    intent.putExtra("extra_data", parcel.marshall());
                    parcel.recycle();
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                }
            });

        }else {
            // The label is followed by the bound card number.
            notMemberTextView.setText("绑定会员：" + carInfoResponse.getCar().getMember());
            findViewById(R.id.not_member).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the card number is filled in. VipDetailFragment gets nothing else about
                    // the member.
                    MemberBindInfo bindInfo = new MemberBindInfo();
                    bindInfo.cardNum = carInfoResponse.getCar().getMember();

                    Parcel parcel = Parcel.obtain();
                    bindInfo.writeToParcel(parcel);
                    parcel.setDataPosition(0);

                    Intent intent = new Intent(CarInfoActivity.this, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name",
                            VipDetailFragment.class.getName());
                    intent.putExtra("extra_data", parcel.marshall());
                    parcel.recycle();
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });
        }
    }

    /**
     * Ignores calls while a creation is running. On status 200 the returned seqNum opens
     * OrderDetailsActivity, and any other status goes to Result.handleError. Both branches run
     * through the main-thread handler.
     */
    private void createOrder(String plateNumber) {
        if (createOrderTask == null) {
            createOrderTask = new CreateOrderTask(context, new CreateOrderTask.Callback() {
                @Override
                public void onStart() {
                    // Do nothing
                }

                @Override
                public void onResult(final Result result, final Long seqNum) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (200 == result.statusCode) {
                                Intent intent = new Intent(CarInfoActivity.this,
                                        OrderDetailsActivity.class);
                                intent.putExtra("extra_order_seqnum", seqNum);
                                startActivity(intent);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            } else {
                                result.handleError(CarInfoActivity.this);
                            }
                        }
                    });
                    // Cleared in the callback itself, outside the posted runnable, so the next tap
                    // can create another order.
                    createOrderTask = null;
                }
            }, plateNumber);
            createOrderTask.start();
        }
    }

    /**
     * Queries the maintenance records for the current carPlate and shows only the first entry of
     * the returned list.
     */
    private void loadMechanicRecord(){
        if(null == mechanicRecordQueryTask){
            mechanicRecordQueryTask = new QueryMechanicRecordTask(this, new QueryMechanicRecordTask.QueryMechanicRecordCallback(){

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, final ResponseQueryMechanicRecord response) {
                    mechanicRecordQueryTask = null;
                    // Results that arrive after the activity began finishing are dropped without
                    // touching views.
                    if(!isFinishing()){
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (200 == result.getStatusCode()) {
                                    // An empty list hides the record, its title and its divider.
                                    // It also drops the click listener so an earlier record can no
                                    // longer be opened.
                                    if(response.getMechanic_record_list().size() == 0){
                                        maintenanceRecordView.setText("无");
                                        maintenanceRecordView.setVisibility(View.GONE);
                                        maintenanceRecordLineView.setVisibility(View.GONE);
                                        maintenanceRecordTitleView.setVisibility(View.GONE);
                                        maintenanceRecordView.setOnClickListener(null);
                                        return;
                                    }

                                    // Only the list's first record is displayed and linked.
                                    final ResponseQueryMechanicRecord.MechanicRecordListBean info = response.getMechanic_record_list().get(0);
                                    float currKm = info.getCurr_km();
                                    float nextKm = info.getNext_km();

                                    // With no fraction digits and no grouping, a reading of
                                    // 12345.6 km is printed as "12346".
                                    NumberFormat format = NumberFormat.getInstance();
                                    // 不保留小数位
                                    format.setMaximumFractionDigits(0);
                                    // 输出结果不使用千分位分隔符
                                    format.setGroupingUsed(false);

                                    // Timestamps are multiplied by 1000 to get milliseconds for
                                    // DateUtils, so 1500 becomes 1500000. The long literal keeps
                                    // the product in long arithmetic.
                                    long currDate = info.getCurr_timestamp()*1000L;
                                    long nextDate = info.getNext_timestamp()*1000L;
                                    String remark = info.getRemark();
                                    final String seqnum = info.getSeqnum();

                                    maintenanceRecordView.setVisibility(View.VISIBLE);
                                    maintenanceRecordLineView.setVisibility(View.VISIBLE);
                                    maintenanceRecordTitleView.setVisibility(View.VISIBLE);
                                    maintenanceRecordView.setText(String.format("本次保养时间：%s\n下次保养时间：%s\n进站公里：%s\n下次保养公里：%s\n备注：%s",
                                            DateUtils.formatDateDash(currDate),
                                            DateUtils.formatDateDash(nextDate),
                                            format.format(currKm),
                                            format.format(nextKm),
                                            remark)
                                    );
                                    maintenanceRecordView.setOnClickListener(new View.OnClickListener(){

                                        @Override
                                        public void onClick(View v) {
                                            // Without an order seqnum the record only shows a
                                            // toast and opens nothing.
                                            if(TextUtils.isEmpty(seqnum)){
                                                CommonUtils.showToast(context, "暂无订单信息");
                                                return;
                                            }
                                            Intent intent = new Intent(CarInfoActivity.this, OrderDetailsActivity.class);
                                            intent.putExtra("extra_order_seqnum", Long.valueOf(seqnum));
                                            Parcel parcel = Parcel.obtain();
                                            parcel.setDataPosition(0);

                                            // Builds an order item holding only the status and
                                            // seqnum, the same extras shape that a tap in the
                                            // order list sends.
                                            CarOrderItem orderItem = new CarOrderItem();
                                            orderItem.stat = info.getOrder_stat();
                                            orderItem.seqnum = Long.valueOf(seqnum);
                                            orderItem.writeToParcel(parcel);
                                            intent.putExtra("extra_data", parcel.marshall());
                                            parcel.recycle();
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                        }
                                    });

                                } else {
                                    result.handleError(CarInfoActivity.this);
                                }
                            }
                        });
                    }
                }
            }, carPlate);
            mechanicRecordQueryTask.start();
        }
    }


    /**
     * Non-null only while a car query is running. loadCarInfo checks it to skip duplicate calls.
     */
    private QueryCarTask carInfoQueryTask = null;

    /**
     * Starts the refresh spinner together with the query. The callback stops the spinner on the UI
     * thread whatever the status, and stores and binds the response only on 200.
     */
    private void loadCarInfo() {
        if (carInfoQueryTask == null) {
            carInfoQueryTask = new QueryCarTask(this,
                    new QueryCarTask.QueryCarCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(final Result result, final ResponseQueryCar response) {
                            // Cleared before the finishing check, so a later call can always start
                            // a new query once this one has answered.
                            carInfoQueryTask = null;

                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The spinner stops on both success and failure.
                                        refreshButton.clearAnimation();

                                        if (200 == result.getStatusCode()) {
                                            carInfoResponse = response;
                                            bindCarInfo();
                                        } else {
                                            result.handleError(CarInfoActivity.this);
                                        }
                                    }
                                });
                            }
                        }
                    }, carPlate);
            refreshButton.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.rotate_circle));
            carInfoQueryTask.start();
        }
    }

    /**
     * what 1 carries an order-loader state in arg1. what 3 carries a failed Result from the coupon
     * query, whose handleError runs here.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleLoadState(msg);
                    break;
                case 3:
                    ((Result) msg.obj).handleError(CarInfoActivity.this);
                    break;
            }
        }

        /**
         * arg1 1 starts the spinner and shows the loading text. Case 2 refreshes the list with no
         * footer. Case 3 refreshes it and allows the footer. Case 4 stops the spinner, shows the
         * done text, refreshes the list and reports a non-200 Result attached as obj.
         */
        private void handleLoadState(Message msg) {
            switch (msg.arg1) {
                case 1:
                    if (refreshButton != null) {
                        refreshButton.startAnimation(AnimationUtils.loadAnimation(context,
                                R.anim.rotate_circle));
                    }

                    emptyView.setText(R.string.empty_view_text_loading);
                    break;

                case 2:
                    updateOrderList(true);
                    break;

                case 3:
                    updateOrderList(false);
                    break;

                case 4:
                    if (refreshButton != null) {
                        refreshButton.clearAnimation();
                    }

                    emptyView.setText(R.string.empty_view_text_done);
                    updateOrderList(false);

                    if (msg.obj instanceof Result) {
                        Result result = (Result) msg.obj;
                        if (200 != result.statusCode) {
                            result.handleError(CarInfoActivity.this);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Coupon list for this car, built once in initViews. The back key is handled in onKey, and
     * btn_right closes the dialog.
     */
    private class CouponDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener{

        /**
         * Reused on every load and cleared before each refill.
         */
        private ArrayList<CouponData> coupons = new ArrayList<CouponData>();
        private CouponAdapter couponAdapter;
        private ListView couponListView;
        final Handler handler = new Handler();

        public CouponDialog(Context context) {
            super(context, R.style.BaseDialog);

            setContentView(R.layout.dialog_coupon_list);
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            setOnKeyListener(this);

            couponAdapter = new CouponAdapter(CarInfoActivity.this.context);

            couponListView = (ListView) findViewById(R.id.coupon_list);
            couponListView.setAdapter(couponAdapter);
            // The empty view is looked up in the dialog's own layout, not the activity's.
            couponListView.setEmptyView(findViewById(R.id.list_empty_view));

            findViewById(R.id.btn_right).setOnClickListener(this);

            // Loading starts at construction, so the coupon count row is set before the user ever
            // opens the dialog.
            loadCoupons();
        }

        private QueryCarTask couponQueryTask = null;
        public void loadCoupons(){
            // Uses the same car query as loadCarInfo but reads only its coupon list. It is
            // null-guarded the same way.
            if (couponQueryTask == null) {
                couponQueryTask = new QueryCarTask(CarInfoActivity.this,
                        new QueryCarTask.QueryCarCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onResult(final Result result, final ResponseQueryCar response) {
                                couponQueryTask = null;

                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (200 == result.getStatusCode()) {
                                                List<ResponseQueryCar.CouponListBean> coupon_list_infos = response.getCoupon_list();
                                                int list_count = coupon_list_infos.size();
                                                // No coupons hides the row that opens this dialog.
                                                // Otherwise the count is shown after an "X", so 3
                                                // coupons shows "X3".
                                                if(list_count == 0){
                                                    couponUseLayout.setVisibility(View.GONE);
                                                } else {
                                                    couponUseLayout.setVisibility(View.VISIBLE);
                                                    couponCountView.setText(String.format("X%s", list_count));
                                                }

                                                // Clearing first keeps a reload from adding the same
                                                // coupons twice.
                                                coupons.clear();

                                                for (ResponseQueryCar.CouponListBean couponListBean : coupon_list_infos){
                                                    CouponData couponData = new CouponData();
                                                    couponData.setExpire_timestamp(couponListBean.getExpire_timestamp());
                                                    couponData.setId(couponListBean.getId());
                                                    couponData.setPrice(couponListBean.getPrice());
                                                    couponData.setSend_timestamp(couponListBean.getSend_timestamp());
                                                    couponData.setTitle(couponListBean.getTitle());
                                                    couponData.setRecv_record_id(couponListBean.getRecv_record_id());
                                                    coupons.add(couponData);
                                                }

                                                couponAdapter.setCoupons(coupons);
                                                couponAdapter.notifyDataSetChanged();

                                            } else {
                                                // A failed result is sent to messageHandler as what
                                                // 3 with the status in arg1. handleError runs there.
                                                messageHandler.sendMessage(messageHandler.obtainMessage(
                                                        3, result.statusCode, 0, result));
                                            }
                                        }
                                    });
                                }
                            }
                        }, carPlate);
                couponQueryTask.start();
            }
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Every key-down event is reported as handled. On key-up only back is handled, and it
            // dismisses the dialog, while other key-ups return false.
            boolean handled = true;
            if (event.getAction() == KeyEvent.ACTION_UP ) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        this.dismiss();
                        break;

                    default:
                        handled = false;
                        break;
                }
            }

            return handled;
        }

        @Override
        public void onClick(View view) {
            // Only btn_right reacts, and it closes the dialog.
            if (view != null) {
                switch (view.getId()) {
                    case R.id.btn_right:
                        dismiss();
                        break;
                }
            }
        }

    }
}
