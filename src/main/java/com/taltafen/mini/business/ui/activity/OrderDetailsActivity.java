/*
 * Shows one car order and changes it only through server requests: plate, member, projects,
 * payments, coupons, remark, hang-up, settle and revert. Each change method starts a request task
 * whose callback sends codes to the shared MainHandler: 2 reloads the order, 3 shows a failed
 * Result, and 4 closes the screen. A reload runs OrderDetailTask and swaps in the returned order
 * and project lists, after which message 1 redraws every view and rebuilds the coupon dialog. The
 * inner dialogs read the shared order field and call the activity's request methods, so they act
 * on whichever order was loaded last. Hot projects are cached in a file between loads so the hot
 * tab has content before the network replies.
 */
package com.taltafen.mini.business.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.R;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.business.a.b.CouponData;
import com.taltafen.mini.business.a.b.CouponPayParams;
import com.taltafen.mini.business.a.b.MemberBindInfo;
import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.business.a.b.ParcelItem;
import com.taltafen.mini.business.a.b.PayItem;
import com.taltafen.mini.business.a.b.ProjectInfo;
import com.taltafen.mini.business.a.b.PurchaseProject;
import com.taltafen.mini.business.request.AddProjectOrderTask;
import com.taltafen.mini.business.request.AddPurchaseProjectOrderTask;
import com.taltafen.mini.business.request.BindCarTask;
import com.taltafen.mini.business.request.ChangeOrderCarTask;
import com.taltafen.mini.business.request.ChangeOrderMemberTask;
import com.taltafen.mini.business.request.CouponPayTask;
import com.taltafen.mini.business.request.DebtOrderTask;
import com.taltafen.mini.business.request.DeletePayOrderTask;
import com.taltafen.mini.business.request.DeleteProjectOrderTask;
import com.taltafen.mini.business.request.EditProjectOrderTask;
import com.taltafen.mini.business.request.FinishOrderTask;
import com.taltafen.mini.business.request.OrderDetailTask;
import com.taltafen.mini.business.request.QueryCarTask;
import com.taltafen.mini.business.request.QuickAddOrderTask;
import com.taltafen.mini.business.request.RevertOrderTask;
import com.taltafen.mini.business.ui.member.AddProjectFragment;
import com.taltafen.mini.business.ui.member.VipDetailFragment;
import com.taltafen.mini.business.ui.member.VipListFragment;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.dialog.BaseDialog;
import com.taltafen.mini.main.ui.dialog.DeleteConfirmDialog;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.AtMostListView;
import com.taltafen.mini.model.PayTypeBean;
import com.taltafen.mini.model.PayTypeListBean;
import com.taltafen.mini.response.ResponseBindCar;
import com.taltafen.mini.response.ResponseQueryCar;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.JsonHelper;
import com.taltafen.mini.util.ProcessGuard;
import com.taltafen.mini.util.http.Call;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.StringCallback;
import com.umeng.analytics.MobclickAgent;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Screen for one car order, identified by seqnum. order.stat drives the layout: 100 in progress,
 * 101 on account, 102 posted (read-only, with revert in the menu). Every change is a server
 * request followed by a full reload. Apart from the remark, the local order is only replaced,
 * never edited.
 */
public class OrderDetailsActivity extends FragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Used as the log tag and as the key registered with ProcessGuard in onCreate and removed in
     * onDestroy, so both calls must see the same value.
     */
    private static final String TAG = OrderDetailsActivity.class.getSimpleName();

    /**
     * Current order. onCreate fills it from the intent, and every successful reload replaces the
     * whole object rather than editing it, so code must read this field when it runs instead of
     * holding an earlier reference. In the seqnum launch path it holds only the seqnum and the
     * fresh object's defaults until the first load returns.
     */
    private CarOrderItem order = new CarOrderItem();
    /**
     * Backs the hot tag adapter, which was built over this very list. It is therefore cleared and
     * refilled in place on each load and never reassigned, or the tags would keep showing a stale
     * list.
     */
    ArrayList<ProjectInfo> hotProjects = new ArrayList<ProjectInfo>();
    /**
     * Purchased projects from the last successful load, handed to purchaseAdapter on each redraw;
     * refilled in place like hotProjects.
     */
    ArrayList<PurchaseProject> purchasedProjects = new ArrayList<PurchaseProject>();

    private Context appContext;

    private ActionBar actionBar;
    /**
     * Starts hidden (GONE) right after creation; while visible, a tap queues message 2, a reload,
     * and loadOrder spins its icon for the length of the request.
     */
    private ImageButton refreshButton;
    /* basic info */
    private TextView plateNum;
    private TextView brand;
    private TextView owner;
    private TextView remark;
    private TextView orderRemark;
    /* member info */
    private View memberView;
    private TextView memberCardNum;
    private TextView memberName;
    private TextView memberRemaining;
    private View notMemberView;
    private TextView notMemberText;

    /* project list */
    private LayoutInflater inflater;
    private TabLayout tabLayout;
    private TagFlowLayout hotTagLayout;
    private PurchaseProjectAdapter purchaseAdapter;
    private ListView purchaseList;
    private AtMostListView projectList;
    private PayOrderAdapter payAdapter;
    private AtMostListView payList;
    private ProjectOrderAdapter projectAdapter;

    private ImageView newProjectButton;
    private ImageView newPayButton;

    /* new order state logic */
    private TextView stateBrief;
    private Button submitButton;

    /**
     * Kept so that a second tap while the menu is already open does not stack another dialog on
     * top.
     */
    private OrderMenuDialog menuDialog;
    /**
     * Null until the first successful reload; message 1 replaces it after each load, and taps on
     * the coupon row do nothing while it is null.
     */
    private CouponListDialog couponDialog;
    /**
     * Built on first use and then reused; its text box is overwritten with the shown remark each
     * time it opens.
     */
    private RemarkEditDialog remarkDialog;


    /**
     * Non-null while a bind request runs; bindMember ignores calls in that window, and the
     * callback clears it before reporting.
     */
    private BindCarTask bindMemberTask = null;

    private LinearLayout couponUse;
    private TextView couponCount;
    private View btnContainer;
    /**
     * Non-null while a reload runs; loadOrder checks it to fold overlapping reload requests
     * together.
     */
    private OrderDetailTask loadOrderTask;
    /**
     * Set when a reload is asked for while one is running. Message 8, sent at the end of every
     * load, starts one more load and clears the flag, so three requests arriving during one load
     * give one extra load, not three.
     */
    private boolean pendingReload = false;
    /**
     * Each task field from here on is non-null only while its request runs. The method that starts
     * it ignores calls in that window, so a second tap is dropped rather than queued, and each
     * callback resets its field to null before anything else.
     */
    private ChangeOrderCarTask changePlateTask;
    private DeleteProjectOrderTask removeProjectTask;
    private EditProjectOrderTask editProjectTask;
    private ChangeOrderMemberTask changeMemberTask;
    private AddPurchaseProjectOrderTask addPurchaseTask;
    private QuickAddOrderTask addHotProjectTask;
    private DeletePayOrderTask addPurchasedItemTask;
    private RevertOrderTask revertOrderTask;
    private CouponPayTask addCouponTask;
    private DebtOrderTask hangUpTask;
    private AddProjectOrderTask addProjectTask;
    private FinishOrderTask settleOrderTask;

    /**
     * The two ViewPager pages, hot at index 0 and purchased at index 1, added once by initHotTabs.
     * ProjectPagerAdapter reads its count and views from here, and its titles array relies on this
     * order.
     */
    private ArrayList<PageHolder> pages = new ArrayList<PageHolder>();

    private ProjectPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Guards initHotTabs so the two pages are added only once, even though both initViews and
     * refreshViews may call it.
     */
    private boolean tabsInitialized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        ProcessGuard.getInstance(appContext).addEntry(TAG);
        setContentView(R.layout.activity_order_details);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Two launch forms exist. A marshalled CarOrderItem in extra_data gives the whole order at
        // once; otherwise only the seqnum arrives and the rest comes from the reload queued in
        // onResume.
        byte[] rawData = intent.getByteArrayExtra("extra_data");
        if (rawData != null) {
            // parcelable
            Parcel p = Parcel.obtain();
            // The raw bytes are copied back into a Parcel and rewound to position 0 before
            // reading, since readFromParcel reads from the current position in the order the
            // sender wrote the fields.
            p.unmarshall(rawData, 0, rawData.length);
            p.setDataPosition(0);
            order.readFromParcel(p);
            p.recycle();
        } else {
            // just the guid
            order.seqnum = intent.getLongExtra("extra_order_seqnum",
                    order.seqnum);
            // When the seqnum extra is absent, the fallback is the seqnum the fresh CarOrderItem
            // already holds; -1 here closes the screen before any view is built.
            if (order.seqnum == -1) {
                finish();
                Log.e(TAG, "get order seqnum failed ");
                return;
            }
        }

        // Adapters must exist before initViews, which attaches them to the lists and registers
        // delete and data-change listeners on them.
        initAdapters();

        initViews();

        // The first draw uses whatever order holds now; in the seqnum path that is mostly default
        // values until the reload from onResume comes back.
        refreshViews();
    }

    /**
     * One adapter each for purchased products, project lines and payments, all built on the
     * application context.
     */
    private void initAdapters() {
        purchaseAdapter = new PurchaseProjectAdapter(appContext);
        projectAdapter = new ProjectOrderAdapter(appContext);
        payAdapter = new PayOrderAdapter(appContext);
    }

    private void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        // The back arrow closes with the same slide-back animation that onBackPressed plays for
        // the system back key.
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        // The title is built from the order seqnum through a string resource; a state suffix is
        // appended at the end of this method and rewritten on every redraw.
        actionBar.titleView.setText(appContext.getString(R.string.auto_collect_order_guid,
                String.valueOf(order.seqnum)));
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.sendEmptyMessage(2);
                    }
                });
        refreshButton.setVisibility(View.GONE);

        // A new menu is built when there is none or the previous one is closed, so its visible
        // items follow the current order.stat; if one is already showing, the tap does nothing.
        // Nothing is shown once the screen is finishing.
        actionBar.addRightImageButton(R.drawable.more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuDialog == null || !menuDialog.isShowing()) {
                    menuDialog = new OrderMenuDialog(OrderDetailsActivity.this);
                }
                if (!OrderDetailsActivity.this.isFinishing() && !menuDialog.isShowing()) {
                    menuDialog.show();
                }
            }
        });

        plateNum = (TextView) findViewById(R.id.platenum);
        plateNum.setOnClickListener(this);
        brand = (TextView) findViewById(R.id.brand);
        owner = (TextView) findViewById(R.id.owner);
        remark = (TextView) findViewById(R.id.remark);
        orderRemark = (TextView) findViewById(R.id.order_remark);
        orderRemark.setOnClickListener(this);

        memberView = findViewById(R.id.is_member);
        notMemberView = findViewById(R.id.not_member);
        notMemberText = (TextView) findViewById(R.id.not_member_text);
        memberCardNum = (TextView) findViewById(R.id.member_card_num);
        memberName = (TextView) findViewById(R.id.member_name);
        memberRemaining = (TextView) findViewById(R.id.member_remaining);

        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        pager = (ViewPager)findViewById(R.id.pager);
        // Posted orders (102) get no project tabs. In the seqnum path stat is still the default
        // value here, so refreshViews makes this choice again after the first load and creates the
        // tabs if needed.
        if (order.stat != 102) {
            initHotTabs();
        } else {
            pager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }

        projectList = (AtMostListView) findViewById(R.id.list_project);
        projectList.setEmptyView(findViewById(R.id.list_project_empty_view));
        projectList.setAdapter(projectAdapter);
        projectList.setOnItemClickListener(this);
        // Removing a project line asks for confirmation, showing its name; the confirm button
        // starts removeProject and closes the dialog, and the reload in that task's callback
        // refreshes the list.
        projectAdapter.setOnDeleteListener(new ProjectOrderAdapter.OnDeleteListener() {

            @Override
            public void onItemDelete(final ParcelItem item) {
                final DeleteConfirmDialog dialog = new DeleteConfirmDialog(OrderDetailsActivity.this,
                        item.project.name);
                dialog.getRightButton().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removeProject(item);
                        dialog.dismiss();
                    }
                });
                if (!OrderDetailsActivity.this.isFinishing()) {
                    dialog.show();
                }
            }
        });

        payList = (AtMostListView) findViewById(R.id.list_pay);
        payList.setEmptyView(findViewById(R.id.list_pay_empty_view));
        payList.setAdapter(payAdapter);
        payList.setOnItemClickListener(this);
        // Removing a payment line is also confirmed first, showing the pay type name; the confirm
        // button passes the line to addPurchasedItem, which runs DeletePayOrderTask on it and then
        // reloads.
        payAdapter.setOnDeleteListener(new PayOrderAdapter.OnDeleteListener() {

            @Override
            public void onItemDelete(final CouponPayParams item) {
                final DeleteConfirmDialog dialog = new DeleteConfirmDialog(OrderDetailsActivity.this,
                        item.payType.name);
                dialog.getRightButton().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addPurchasedItem(item);
                        dialog.dismiss();
                    }
                });
                if (!OrderDetailsActivity.this.isFinishing()) {
                    dialog.show();
                }
            }
        });
        // Any change to the pay list marks the result OK for the screen that opened this one.
        // refreshViews notifies this adapter on every draw, so after the first draw in onCreate
        // the screen returns RESULT_OK.
        payAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                setResult(Activity.RESULT_OK);
            }
        });

        findViewById(R.id.car).setOnClickListener(this);
        findViewById(R.id.is_member).setOnClickListener(this);

        newProjectButton = (ImageView) findViewById(R.id.new_project);
        newProjectButton.setOnClickListener(this);

        newPayButton = (ImageView) findViewById(R.id.new_pay);
        newPayButton.setOnClickListener(this);

        stateBrief = (TextView) findViewById(R.id.state_brief);
        submitButton = (Button) findViewById(R.id.btn_submit);
        btnContainer = findViewById(R.id.btn_container);

        // The coupon row keeps its layout visibility until the coupon query in CouponListDialog
        // returns and shows or hides it.
        couponUse = (LinearLayout) findViewById(R.id.coupon_use);
        couponUse.setOnClickListener(this);
        couponCount = (TextView) findViewById(R.id.coupon_count);

        /* init title after order state prepared */
        if (order.stat == 100) {
            actionBar.titleView.setText(actionBar.titleView.getText().toString() + "-施工中");
        }else if (order.stat == 101) {
            actionBar.titleView.setText(actionBar.titleView.getText().toString() + "-挂账");
        }else if (order.stat == 102) {
            actionBar.titleView.setText(actionBar.titleView.getText().toString() + "-入账");
        }else {
            // Any stat other than 101 and 102, including the default before a load, gets the same
            // suffix as 100.
            actionBar.titleView.setText(actionBar.titleView.getText().toString() + "-施工中");
        }
    }

    private void initHotTabs() {
        pagerAdapter = new ProjectPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // setupWithViewPager makes the TabLayout build its tabs from this adapter; the
        // notifyDataSetChanged at the end, after both pages are in the list, makes it pick up both
        // titles.
        tabLayout.setupWithViewPager(pager);

        /* hot project*/
        hotProjects.clear();
        // Tags first show the file cache written by the last successful load, so the hot tab is
        // filled before the server answers; a missing or unreadable file gives an empty list.
        hotProjects.addAll(loadHotProjects());
        PageHolder hotPage = new PageHolder();
        hotPage.view = inflater.inflate(R.layout.view_hot_project, null);
        hotTagLayout = (TagFlowLayout) hotPage.view.findViewById(R.id.flow_hot);
        hotTagLayout.setAdapter(new TagAdapter<ProjectInfo>(hotProjects) {
            @Override
            public View getView(FlowLayout parent, int position, ProjectInfo project) {
                // Each tag is inflated against hotTagLayout to get its layout params but is not
                // attached here; a null project or an empty name keeps the layout's default text.
                View view = inflater.inflate(R.layout.flow_item_project, hotTagLayout, false);
                TextView projectName = (TextView) view.findViewById(R.id.project_name);
                if (project != null && !TextUtils.isEmpty(project.name)) {
                    projectName.setText(project.name);
                }
                return view;
            }
        });

        // A tap adds the tapped project to the order at once through addHotProject. The position
        // indexes hotProjects, the same list the adapter was built on, and returning true marks
        // the tap as handled.
        hotTagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                ProjectInfo project = hotProjects.get(position);
                if (parent != null) {
                    // do add
                    addHotProject(project);
                }
                return true;
            }
        });

        pages.add(0, hotPage);

        PageHolder purchasePage = new PageHolder();
        purchasePage.view = inflater.inflate(R.layout.view_purchase_project, null);
        purchaseList = (ListView) purchasePage.view.findViewById(R.id.list_purchase);
        purchaseList.setEmptyView(purchasePage.view.findViewById(R.id.list_purchase_empty_view));
        purchaseList.setOnItemClickListener(this);
        purchaseList.setAdapter(purchaseAdapter);
        // The purchase list sits inside the ViewPager, so this listener decides who owns a drag.
        // On down, ancestors are told not to intercept; on move, a mostly sideways drag such as dx
        // 30 against dy 10 lets them intercept again so the pager can swipe, while a mostly
        // vertical drag keeps the lock and the list scrolls; up releases the lock.
        purchaseList.setOnTouchListener(new View.OnTouchListener() {
            private float downX = 0;
            private float downY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float currentX = motionEvent.getX();
                float currentY = motionEvent.getY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = currentX;
                        downY = currentY;
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(currentX - downX) > Math.abs(currentY - downY)) {
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // The event is still handed to the list's own onTouchEvent and then reported as
                // consumed, so the list keeps scrolling and firing item clicks.
                view.onTouchEvent(motionEvent);
                return true;
            }
        });

        pages.add(1, purchasePage);
        pagerAdapter.notifyDataSetChanged();
        tabsInitialized = true;
    }

    private void refreshViews() {
        // Temporary cars show a fixed label in place of a plate number.
        if (order.car.isTemp()) {
            plateNum.setText("临牌");
        } else {
            plateNum.setText(order.car.getPlateNum());
        }

        // Tabs hide for posted orders; otherwise they are created on first need, which covers the
        // seqnum path where initViews only saw a default stat.
        if (order.stat == 102){
            pager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        } else  {
            if (!tabsInitialized) {
                initHotTabs();
            }
            pager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);

            // Both tab adapters are refreshed from the lists that loadOrder just refilled in
            // place.
            if (hotTagLayout != null){
                hotTagLayout.getAdapter().notifyDataChanged();
            }
            if (purchaseAdapter != null) {
                purchaseAdapter.setItems(purchasedProjects);
                purchaseAdapter.notifyDataSetChanged();
            }
        }

        // Brand is optional but the model name is always added, so the list passed to join has at
        // least one part.
        ArrayList<String> brandInfo = new ArrayList<String>();
        if (!TextUtils.isEmpty(order.car.brand)) {
            brandInfo.add(order.car.brand);
        }
        brandInfo.add(order.car.getModelName());
        brand.setText(CommonUtils.join(brandInfo));

        // Owner name and phone are each added only when non-empty; with neither, join gets an
        // empty list.
        ArrayList<String> ownerInfo = new ArrayList<String>();
        if (!TextUtils.isEmpty(order.car.ownerName)) {
            ownerInfo.add(order.car.ownerName);
        }
        if (!TextUtils.isEmpty(order.car.ownerPhone)) {
            ownerInfo.add(order.car.ownerPhone);
        }
        owner.setText(CommonUtils.join(ownerInfo));

        if (!TextUtils.isEmpty(order.car.remark)) {
            remark.setVisibility(View.VISIBLE);
            remark.setText(order.car.remark.trim());
        } else {
            remark.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(order.remark)) {
            orderRemark.setVisibility(View.GONE);
        } else {
            orderRemark.setVisibility(View.VISIBLE);
            orderRemark.setText(order.remark.trim());
        }

        // With a card number the member row shows card, name and formatted balance and opens
        // member details on tap. Without one the not-member row shows instead; it opens the member
        // picker except on posted orders, where its click listener is removed.
        if (order.member.hasCardNum()) {
            memberView.setVisibility(View.VISIBLE);
            notMemberView.setVisibility(View.GONE);
            memberCardNum.setText(order.member.cardNum);
            memberName.setText(order.member.name);
            memberRemaining.setText(CommonUtils.formatMoney(order.member.remaining));
            memberView.setOnClickListener(this);
        } else {
            memberView.setVisibility(View.GONE);
            notMemberView.setVisibility(View.VISIBLE);
            if (order.stat != 102) {
                notMemberView.setOnClickListener(this);
            } else {
                notMemberView.setOnClickListener(null);
            }
        }

        // Editing and deleting in both lists follow order.isActive().
        projectAdapter.setDeletable(order.isActive());
        payAdapter.setDeletable(order.isActive());
        projectAdapter.setItems(order.projectOrders);
        projectAdapter.notifyDataSetChanged();
        payAdapter.setItems(order.payOrders);
        payAdapter.notifyDataSetChanged();

        // The state switch sets the title suffix, the add buttons and the bottom bar, and binds a
        // new submitButton listener on every draw, so the button acts on the totals of the latest
        // load.
        switch (order.stat) {
            case 100:
                //施工中
                actionBar.titleView.setText(appContext.getString(R.string.auto_collect_order_guid, String.valueOf(order.seqnum)) + "-施工中");

                newProjectButton.setVisibility(View.VISIBLE);
                newPayButton.setVisibility(View.VISIBLE);

                notMemberText.setText("尚未绑定会员，点击此处绑定");
                btnContainer.setVisibility(View.VISIBLE);
                // Totals are compared as doubles: equal offers finishing the order, pay below
                // projects offers hang-up, and pay above projects shows the surplus.
                if (order.payTotal == order.projectTotal) {
                    stateBrief.setText("可结束订单");
                    submitButton.setText("结束订单");
                    submitButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            settleOrder();
                        }
                    });
                } else if (order.payTotal < order.projectTotal) {
                    // The amount shown is projectTotal - payTotal, e.g. 200 - 150 = 50.
                    stateBrief.setText(String.format("还需支付: ¥%s, 可挂账",
                            CommonUtils.formatMoney(order.projectTotal - order.payTotal)));
                    submitButton.setText("挂账");
                    // In progress (100), hang-up goes through a confirm dialog; its confirm button
                    // runs hangUp, which closes the screen once the server accepts.
                    submitButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final BaseDialog dialog = new BaseDialog(OrderDetailsActivity.this);
                            dialog.setMessage("确定要挂账吗？");
                            dialog.getLeftButton().setText("取消");
                            dialog.getLeftButton().setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.getRightButton().setText("挂账");
                            dialog.getRightButton().setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hangUp();
                                    dialog.dismiss();
                                }
                            });
                            if (!OrderDetailsActivity.this.isFinishing()) {
                                dialog.show();
                            }
                        }
                    });
                } else if (order.payTotal > order.projectTotal) {
                    // Overpaid, for example pay 220 against projects 200, shows 20. The button
                    // keeps the finish label but only repeats the message in a hint and sends
                    // nothing.
                    final String message = String
                            .format("多支付了: ¥%s, 请检查",
                                    CommonUtils.formatMoney(order.payTotal
                                            - order.projectTotal));
                    stateBrief.setText(message);
                    submitButton.setText("结束订单");
                    submitButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HintDialog hint = new HintDialog(OrderDetailsActivity.this,
                                    message);
                            if (!OrderDetailsActivity.this.isFinishing()) {
                                hint.show();
                            }
                        }
                    });
                }

                break;
            case 101:
                //挂账
                actionBar.titleView.setText(appContext.getString(R.string.auto_collect_order_guid, String.valueOf(order.seqnum)) + "-挂账");

                newProjectButton.setVisibility(View.VISIBLE);
                newPayButton.setVisibility(View.VISIBLE);

                notMemberText.setText("尚未绑定会员，点击此处绑定");
                btnContainer.setVisibility(View.VISIBLE);
                // On account (101) uses the same three cases, except that hang-up runs at once
                // with no confirm dialog and the button reads as continuing it.
                if (order.payTotal == order.projectTotal) {
                    stateBrief.setText("可结束订单");
                    submitButton.setText("结束订单");
                    submitButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            settleOrder();
                        }
                    });
                } else if (order.payTotal < order.projectTotal) {
                    stateBrief.setText(String.format("还需支付: ¥%s, 可挂账",
                            CommonUtils.formatMoney(order.projectTotal - order.payTotal)));
                    submitButton.setText("继续挂账");
                    submitButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hangUp();
                        }
                    });
                } else if (order.payTotal > order.projectTotal) {
                    final String message = String
                            .format("多支付了: ¥%s, 请检查",
                                    CommonUtils.formatMoney(order.payTotal
                                            - order.projectTotal));
                    stateBrief.setText(message);
                    submitButton.setText("结束订单");
                    submitButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HintDialog hint = new HintDialog(OrderDetailsActivity.this,
                                    message);
                            if (!OrderDetailsActivity.this.isFinishing()) {
                                hint.show();
                            }
                        }
                    });
                }

                break;
            case 102:
                //已经入账
                actionBar.titleView.setText(appContext.getString(R.string.auto_collect_order_guid, String.valueOf(order.seqnum)) + "-入账");

                // Posted orders hide both add buttons and the bottom bar. stateBrief is set only
                // when the totals match; otherwise it keeps the text from the previous draw.
                newProjectButton.setVisibility(View.GONE);
                newPayButton.setVisibility(View.GONE);

                notMemberText.setText("尚未绑定会员");
                btnContainer.setVisibility(View.GONE);

                if (order.payTotal == order.projectTotal) {
                    stateBrief.setText("订单已入账");
                }
                break;
            // Any other stat leaves buttons, bar and brief as the previous draw set them.
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.car:
                Intent intent = new Intent(this, CarInfoActivity.class);
                // Car details are opened by plate, taken through getPlateNum.
                intent.putExtra("extra_car_plate", order.car.getPlateNum());
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.platenum:
                // Request 1: the plate picked there moves the order to that car (changePlate).
                Intent intent5 = new Intent(this, PlateNumberActivity.class);
                intent5.putExtra("extra_number_usefor", 3);
                startActivityForResult(intent5, 1);
                break;
            case R.id.is_member:
                // The card number travels as a marshalled MemberBindInfo in extra_data; the parcel
                // is recycled only after marshall has copied its bytes into the intent.
                Parcel p = Parcel.obtain();
                MemberBindInfo memberInfo = new MemberBindInfo();
                memberInfo.cardNum = order.member.cardNum;
                memberInfo.writeToParcel(p);
                p.setDataPosition(0);
                Intent intent2 = new Intent(this, SmartFragmentActivity.class);
                intent2.putExtra("extra_fragment_class_name",
                        VipDetailFragment.class.getName());
                intent2.putExtra("extra_data", p.marshall());
                p.recycle();
                // The extra is added only when removed equals 1, carrying that value.
                if (order.member.removed == 1) {
                    intent2.putExtra("action_diable_vip", order.member.removed);
                }
                startActivity(intent2);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.not_member:
                // Request 10 opens the member picker; onActivityResult then moves the order to the
                // picked member.
                Intent intent3 = new Intent(this, SmartFragmentActivity.class);
                intent3.putExtra("extra_fragment_class_name",
                        VipListFragment.class.getName());
                intent3.putExtra("extra_action", 2);
                startActivityForResult(intent3, 10);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.new_project:
                // Request 2 returns a new project line as a ParcelItem; the member's category id
                // goes along to AddProjectFragment.
                Intent intent4 = new Intent(this, SmartFragmentActivity.class);
                intent4.putExtra("extra_fragment_class_name",
                        AddProjectFragment.class.getName());
                intent4.putExtra("extra_data_member_category_id", order.member.category.id);
                startActivityForResult(intent4, 2);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.new_pay:
                // A new pay type dialog is built on each tap, and it loads the type list from the
                // server in its constructor.
                PayTypeListDialog payTypeListDialog = new PayTypeListDialog(OrderDetailsActivity.this);
                if(!isFinishing()){
                    payTypeListDialog.show();
                }
                break;
            case R.id.coupon_use:
                // Does nothing until a successful reload has built couponDialog.
                if (couponDialog != null && !isFinishing()) {
                    couponDialog.show();
                }
                break;
            case R.id.order_remark:
                showRemarkDialog();
                break;
        }
    }

    private void showRemarkDialog() {
        if (remarkDialog == null) {
            remarkDialog = new RemarkEditDialog(OrderDetailsActivity.this);
        }
        // The box is filled from the displayed remark, trimmed, while RemarkEditDialog compares
        // the edited text against order.remark when saving.
        remarkDialog.remarkEdit.setText(orderRemark.getText().toString().trim());
        if (!remarkDialog.isShowing()) {
            remarkDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Inactive orders ignore every list tap, so purchased products and project lines can't be
        // used or edited on them.
        if (parent == null || !order.isActive()) {
            return;
        }
        switch (parent.getId()) {
            case R.id.list_purchase:
                // A tap on a purchased product adds it to the order through addPurchase.
                PurchaseProject purchase = purchaseAdapter.getPurchaseProject(position);
                if (purchase != null) {
                    addPurchase(purchase);
                }
                break;
            case R.id.list_project:
                ParcelItem item = projectAdapter.getItemAt(position);
                if (item != null) {
                    // 已购项目不允许编辑
                    if (item.purchased) {
                        // Lines that came from a purchase only show a hint; any other line opens
                        // ProjectEditDialog on that item.
                        HintDialog dialog = new HintDialog(
                                OrderDetailsActivity.this, "已购项目不允许编辑");
                        if (!OrderDetailsActivity.this.isFinishing()) {
                            dialog.show();
                        }
                    } else {
                        ProjectEditDialog dialog2 = new ProjectEditDialog(
                                OrderDetailsActivity.this, item);
                        if (!OrderDetailsActivity.this.isFinishing()) {
                            dialog2.show();
                        }
                    }
                }

                break;

            // Taps on the pay list also reach this method and end here with no action.
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session call, paired with the one in onPause.
        MobclickAgent.onResume(this);

        // Every resume, including the first one after onCreate and each return from a child
        // screen, reloads the order after 500 ms, so changes made elsewhere appear here.
        handler.sendEmptyMessageDelayed(2, 500L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the entry added under the same TAG in onCreate.
        ProcessGuard.getInstance(appContext).removeEntry(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-back animation after the system back has closed the screen.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Request 1: only a plate that differs from order.car.plateNum starts a
                    // change; picking the same plate again does nothing.
                    String plateNumber = data.getStringExtra("extra_plate_number");
                    if (!order.car.plateNum.equals(plateNumber)) {
                        changePlate(plateNumber);
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // Request 2: the new project line comes back as a marshalled ParcelItem and is
                    // sent to the server with addProject.
                    byte[] rawData = data.getByteArrayExtra("extra_data");
                    Parcel p = Parcel.obtain();
                    p.unmarshall(rawData, 0, rawData.length);
                    p.setDataPosition(0);
                    ParcelItem project = new ParcelItem();
                    project.readFromParcel(p);
                    p.recycle();
                    addProject(project);
                }
                break;
            case 10:
                if (resultCode == RESULT_OK) {
                    // Request 10: the old card number is read before changeMember because the
                    // reload that follows replaces order. If the order had no member before, the
                    // user is then asked whether to bind the new card to this car as well.
                    String oldCardNum = order.member.cardNum;
                    byte[] rawData2 = data.getByteArrayExtra("extra_vip_info");
                    Parcel p2 = Parcel.obtain();
                    p2.unmarshall(rawData2, 0, rawData2.length);
                    p2.setDataPosition(0);
                    MemberInfo2 member = new MemberInfo2();
                    member.readFromParcel(p2);
                    p2.recycle();
                    changeMember(member);
                    if (TextUtils.isEmpty(oldCardNum)) {
                        this.showBindPlateDialog(member.cardNum);
                    }
                }
                break;

            default:
                break;
        }

    }

    private void showBindPlateDialog(final String cardNum) {
        final BaseDialog dialog = new BaseDialog(this);
        dialog.setMessage("该会员与车辆尚未绑定，是否绑定？");
        dialog.getLeftButton().setText("取消");
        dialog.getLeftButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getRightButton().setText("确定");
        // Confirm closes the dialog first and then starts bindMember with the card number captured
        // when the dialog was built.
        dialog.getRightButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                bindMember(cardNum);
            }
        });
        if (!this.isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Binds the picked member's card number to the order's plate and brand. The task's result is shown as
     * a toast or an error on the UI thread, and nothing is shown once the screen is finishing.
     */
    private void bindMember(String cardNum) {
        if (bindMemberTask == null) {
            bindMemberTask = new BindCarTask(this, new BindCarTask.Callback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, ResponseBindCar carInfo) {
                    // Cleared before the result is reported so a later bind can start; unlike the
                    // order tasks, this one queues no reload.
                    bindMemberTask = null;
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == 200) {
                                    CommonUtils.showToast(OrderDetailsActivity.this, "绑定成功");
                                } else {
                                    result.handleError(OrderDetailsActivity.this);
                                }
                            }
                        });
                    }
                }
            }, cardNum, order.car.plateNum, order.car.brand);
            bindMemberTask.start();
        }
    }

    private void changePlate(String plateNum) {
        if (changePlateTask == null) {
            changePlateTask = new ChangeOrderCarTask(appContext, new ChangeOrderCarTask.Callback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Result result) {
                    changePlateTask = null;
                    // The reload is queued whatever the outcome, so the screen shows what the
                    // server holds; a failed status also goes to message 3, which lets the Result
                    // show its error.
                    handler.sendEmptyMessage(2);
                    if (result.statusCode != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    }

                }
            }, order.seqnum, plateNum);
            changePlateTask.start();
        }

    }

    private void removeProject(ParcelItem project) {
        if (removeProjectTask == null) {
            removeProjectTask = new DeleteProjectOrderTask(appContext, new DeleteProjectOrderTask.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Result result) {
                    // Same pattern as changePlate: clear the field, reload, and pass a failed
                    // status on through message 3.
                    removeProjectTask = null;
                    handler.sendEmptyMessage(2);
                    if (result.statusCode != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    }

                }
            }, project);
            removeProjectTask.start();
        }
    }

    private void updateProject(ParcelItem project) {
        if (editProjectTask == null) {
            // The item carries only the id, count and price collected by ProjectEditDialog.
            editProjectTask = new EditProjectOrderTask(appContext,
                    new EditProjectOrderTask.EditProjectOrderCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResult(Result result) {
                            editProjectTask = null;
                            handler.sendEmptyMessage(2);
                            if (result.statusCode != HttpURLConnection.HTTP_OK) {
                                handler.sendMessage(handler.obtainMessage(
                                        3, result.statusCode, 0, result));
                            }

                        }
                    }, project);
            editProjectTask.start();
        }
    }

    private void changeMember(MemberInfo2 member) {
        if (changeMemberTask == null) {
            changeMemberTask = new ChangeOrderMemberTask(appContext, new ChangeOrderMemberTask.Callback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Result result) {
                    changeMemberTask = null;
                    // A reload is queued here and, on success, a second one. If the first is still
                    // running, the second only sets pendingReload, so at most one extra load
                    // follows.
                    handler.sendEmptyMessage(2);
                    if (result.statusCode != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            }, order.seqnum, member.cardNum);
            changeMemberTask.start();
        }
    }

    private void addPurchase(PurchaseProject purchase) {
        if (addPurchaseTask == null) {
            addPurchaseTask = new AddPurchaseProjectOrderTask(appContext,
                    new AddPurchaseProjectOrderTask.AddPurchaseProjectOrderCallback() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResult(Result result) {
                            addPurchaseTask = null;
                            handler.sendEmptyMessage(2);
                            // 501 gets its own toast about a disabled member instead of message 3,
                            // other failures go to message 3, and success shows a toast. The
                            // reload above runs in all three cases.
                            if (result.statusCode == 501) {
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommonUtils.showToast(appContext, "该会员已被禁用，无法添加已购产品");
                                        }
                                    });
                                }
                            } else if (result.statusCode != HttpURLConnection.HTTP_OK) {
                                handler.sendMessage(handler.obtainMessage(
                                        3, result.statusCode, 0, result));
                            } else {
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommonUtils.showToast(appContext, "项目添加成功");
                                        }
                                    });
                                }
                            }
                        }
                    }, order.seqnum, purchase);
            addPurchaseTask.start();
        }


    }

    private void addHotProject(ProjectInfo project) {
        if (addHotProjectTask == null) {
            addHotProjectTask = new QuickAddOrderTask(appContext, new QuickAddOrderTask.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Result result) {
                    // Handling matches addPurchase without the 501 case: reload always, message 3
                    // on failure, toast on success.
                    addHotProjectTask = null;
                    handler.sendEmptyMessage(2);
                    if (result.statusCode != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    }
                    else {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonUtils.showToast(appContext, "项目添加成功");
                                }
                            });
                        }
                    }
                }
            }, order.seqnum, project);
            addHotProjectTask.start();
        }

    }

    private void addPurchasedItem(CouponPayParams item) {
        // Runs DeletePayOrderTask on the pay line chosen in the pay list's delete dialog, then
        // reloads and reports any failure through message 3.
        if (addPurchasedItemTask == null) {
            addPurchasedItemTask = new DeletePayOrderTask(appContext, new DeletePayOrderTask.Callback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Result result) {
                    addPurchasedItemTask = null;
                    handler.sendEmptyMessage(2);
                    if (result.statusCode != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    }
                }
            }, item);
            addPurchasedItemTask.start();
        }
    }

    /**
     * On success this instance closes and a new one starts with only the seqnum, so onCreate takes
     * the seqnum path. The title, the project tabs and the cached menu dialog are all fixed from
     * order.stat when built. The restart rebuilds them for the reverted state.
     */
    private void revertOrder() {
        if (revertOrderTask == null) {
            revertOrderTask = new RevertOrderTask(appContext, new RevertOrderTask.RevertOrderCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Result result) {
                    revertOrderTask = null;
                    // The reload is queued before a successful result closes this instance, and
                    // the new instance loads the order again from its seqnum.
                    handler.sendEmptyMessage(2);
                    if (result.statusCode != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    }
                    else {
                        // reopen this order in a fresh activity
                        finish();
                        Intent startIntent = new Intent(OrderDetailsActivity.this,OrderDetailsActivity.class);
                        startIntent.putExtra("extra_order_seqnum", order.seqnum);
                        startActivity(startIntent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }
            }, order);
            revertOrderTask.start();
        }
    }

    private void payOrder(PayTypeBean payType, double price) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sends the seqnum, the type's inter and raw ids and the price as form fields; a price of
        // 50 goes out as the string 50.0.
        params.add(new BasicNameValuePair("seqnum", "" + order.seqnum));
        params.add(new BasicNameValuePair("pay_type_id", String.valueOf(payType.getInter_id())));
        params.add(new BasicNameValuePair("pay_type_raw_id", String.valueOf(payType.getRaw_id())));
        params.add(new BasicNameValuePair("price", String.valueOf(price)));

        HttpManager
                .getInstance()
                .newCall(
                        HttpManager.buildUrl(ApiConfig.orderPath,
                                ApiConfig.addPayOrderPath), params)
                .enqueue(new StringCallback() {

                    // A network failure shows a toast and queues a reload, so the pay list shows
                    // what the server holds.
                    @Override
                    protected void onFailure(Call call, Exception e) {
                        if (!isFinishing()) {
                            CommonUtils.showToast(appContext, "付款添加失败，请检查网络");
                        }
                        handler.sendEmptyMessage(2);
                    }

                    @Override
                    protected boolean shouldNotify(Call call) {
                        return false;
                    }

                    @Override
                    protected void onResponse(Call call, Result result) {
                        // 501 shows a disabled-member toast and queues no reload, other failures
                        // go to message 3, and only success reloads the order.
                        if (result.statusCode == 501) {
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonUtils.showToast(appContext, "付款账号无效，该会员已被禁用");
                                    }
                                });
                            }
                        } else if (result.statusCode != HttpURLConnection.HTTP_OK) {
                            handler.sendMessage(handler.obtainMessage(3,
                                    result.statusCode, 0, result));
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
    }

    private void addCoupon(CouponPayParams item) {
        if (addCouponTask == null) {
            addCouponTask = new CouponPayTask(appContext, new CouponPayTask.CouponPayCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Result result) {
                    addCouponTask = null;
                    // Unlike most tasks here, a failure queues no reload; success reloads and
                    // shows a toast on the UI thread.
                    if (result.statusCode != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    } else {
                        handler.sendEmptyMessage(2);
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonUtils.showToast(OrderDetailsActivity.this, "优惠券添加成功");
                                }
                            });
                        }
                    }
                }
            }, order.seqnum, item);
            addCouponTask.start();
        }
    }

    private void hangUp() {
        if (hangUpTask == null) {
            hangUpTask = new DebtOrderTask(appContext, new DebtOrderTask.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Result result) {
                    hangUpTask = null;
                    // Messages run in the order sent: the reload starts first, then on success
                    // message 4 closes the screen.
                    handler.sendEmptyMessage(2);
                    if (result.statusCode != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    }else {
                        handler.sendEmptyMessage(4);
                    }
                }
            }, order);
            hangUpTask.start();
        }
    }

    private void addProject(ParcelItem project) {
        if (addProjectTask == null) {
            addProjectTask = new AddProjectOrderTask(appContext, new AddProjectOrderTask.AddProjectOrderCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Result result) {
                    addProjectTask = null;
                    // Reload always, message 3 on a failed status.
                    handler.sendEmptyMessage(2);
                    if (result.statusCode != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    }
                }
            }, order.seqnum, project);
            addProjectTask.start();
        }
    }

    private void settleOrder() {
        if (settleOrderTask == null) {
            settleOrderTask = new FinishOrderTask(appContext, new FinishOrderTask.FinishOrderCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result) {
                    settleOrderTask = null;
                    // The result is handled on the UI thread and dropped once the screen is
                    // finishing; no reload is queued here.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 500 and 599 each show their own hint about the settled amount
                                // and leave the screen open. Other failures go to message 3, and
                                // success sends message 4 to close the screen.
                                if (result.statusCode == 500) {
                                    final HintDialog dialog = new HintDialog(
                                            OrderDetailsActivity.this, "结算金额不足，请检查");
                                    if (!OrderDetailsActivity.this.isFinishing()) {
                                        dialog.show();
                                    }
                                } else if (result.statusCode == 599) {
                                    final HintDialog dialog = new HintDialog(
                                            OrderDetailsActivity.this, "结算金额超了，请检查");
                                    if (!OrderDetailsActivity.this.isFinishing()) {
                                        dialog.show();
                                    }
                                } else if (result.statusCode != HttpURLConnection.HTTP_OK) {
                                    handler.sendMessage(handler.obtainMessage(
                                            3, result.statusCode, 0, result));
                                }else {
                                    handler.sendEmptyMessage(4);
                                }
                            }
                        });
                    }
                }
            }, order);
            settleOrderTask.start();
        }

    }

    /**
     * Built together with the activity, so it runs its messages on the UI thread; task callbacks
     * post here instead of touching views directly.
     */
    private final MainHandler handler = new MainHandler();

    class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Codes: 2 reload, 3 show a failed Result, 8 run a pending reload, 1 redraw and
            // rebuild the coupon dialog, 4 close with the slide-back animation.
            switch (msg.what) {
                case 2:
                    loadOrder();
                    break;
                case 3:
                    if (msg.obj instanceof Result) {
                        ((Result) msg.obj).handleError(OrderDetailsActivity.this);
                    }
                    break;
                case 8:
                    if (pendingReload) {
                        pendingReload = false;
                        loadOrder();
                    }
                    break;
                case 1:
                    refreshViews();
                    // The coupon dialog is rebuilt after each redraw so its query uses the plate
                    // of the order just loaded.
                    initCouponDialog();
                    break;
                case 4:
                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    break;
            }
        }

    }

    private void loadOrder() {
        // While a load runs, further calls only set pendingReload and return.
        if (loadOrderTask != null) {
            pendingReload = true;
            return;
        }
        loadOrderTask = new OrderDetailTask(appContext, new OrderDetailTask.Callback() {

            @Override
            public void onStart() {
                // Both the start and the result callbacks post to the handler to start and stop
                // the refresh icon's spin on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshButton != null) {
                            refreshButton.startAnimation(AnimationUtils.loadAnimation(
                                    appContext, R.anim.rotate_circle));
                        }
                    }
                });
            }

            @Override
            public void onResult(Result result, CarOrderItem carOrderItem,
                                 ArrayList<ProjectInfo> projects, ArrayList<PurchaseProject> purchases) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshButton != null) {
                            refreshButton.clearAnimation();
                        }
                    }
                });
                // Cleared before the outcome is handled so that message 8 at the end can start the
                // pending load.
                loadOrderTask = null;
                if (result.statusCode != HttpURLConnection.HTTP_OK) {
                    // 300 shows a toast that the order is gone and leaves the old order on screen;
                    // other failures go to message 3.
                    if (result.statusCode == 300) {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonUtils.showToast(OrderDetailsActivity.this, "订单不存在或已被删除！");
                                }
                            });
                        }
                    } else {
                        handler.sendMessage(handler.obtainMessage(
                                3, result.statusCode, 0, result));
                    }
                } else {
                    // On success the hot list is written to the cache file first, then the order
                    // object and both lists are replaced, and message 1 redraws from them.
                    saveHotProjects(projects);
                    order = carOrderItem;
                    hotProjects.clear();
                    hotProjects.addAll(projects);
                    purchasedProjects.clear();
                    purchasedProjects.addAll(purchases);
                    handler.sendEmptyMessage(1);
                }
                // Sent after every outcome, so a pending reload still runs after a failed load.
                handler.sendEmptyMessage(8);
            }
        }, order.seqnum);
        loadOrderTask.start();
    }


    private ArrayList<ProjectInfo> loadHotProjects() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        ArrayList<ProjectInfo> hotProjects = new ArrayList<ProjectInfo>();
        String filepath = StorageConfig.buildFilePath(appContext, "/business/hot_project_list/");
        File file = new File(filepath);
        if (file.exists()) {
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                // The file holds an int count followed by that many ProjectInfo records, as
                // saveHotProjects writes it. Any exception ends reading and keeps what was read,
                // so a failure on the third of five records returns two.
                int count = ois.readInt();
                for (int i = 0; i < count; i++) {
                    ProjectInfo project = new ProjectInfo();
                    project.readFromStream(ois);
                    hotProjects.add(project);
                }
            } catch (Exception e) {
            } finally {
                // Both streams are closed in finally whatever happened, and errors from closing
                // are ignored.
                try {
                    if (ois != null) {
                        ois.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                }
            }

        }
        return hotProjects;
    }

    private void saveHotProjects(ArrayList<ProjectInfo> hotProjects) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        String filepath = StorageConfig.buildFilePath(appContext,
                "/business/hot_project_list/");
        File file = new File(filepath);
        File dir = file.getParentFile();
        // If the folder is missing and can't be created, nothing is written and any earlier cache
        // stays as it was.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        }
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            // Count first, then each project in list order, the layout loadHotProjects expects.
            // Write errors are swallowed; the reader stops at the first record it cannot read.
            oos.writeInt(hotProjects.size());
            for (ProjectInfo project : hotProjects) {
                project.writeToStream(oos);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private void initCouponDialog() {
        // A new dialog on each call; its constructor starts the coupon query for the current
        // order's plate.
        couponDialog = new CouponListDialog(OrderDetailsActivity.this);
    }

    /**
     * Lists the coupons held for the order's plate and turns a picked one into a payment through
     * addCoupon. The query starts in the constructor, and its result also sets the coupon row and
     * count on the main screen.
     */
    private class CouponListDialog extends Dialog implements
            DialogInterface.OnKeyListener, OnClickListener {
        private CouponAdapter adapter;
        private ListView couponList;
        final Handler handler = new Handler();
        private QueryCarTask couponTask = null;
        private ArrayList<CouponData> coupons = new ArrayList<CouponData>();

        public CouponListDialog(Context context) {
            // Create custom dialog object
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_coupon_list);
            // Back is handled in onKey below.
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            setOnKeyListener(this);
            adapter = new CouponAdapter(appContext);
            couponList = (ListView) findViewById(R.id.coupon_list);
            couponList.setAdapter(adapter);
            couponList.setEmptyView(findViewById(R.id.list_empty_view));
            couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Coupons apply only to orders that are not posted. The picked coupon becomes
                    // a CouponPayParams named by its title, with its receive record id as the pay
                    // id and its price, a negative price raised to 0, e.g. -5 becomes 0.
                    if (order.stat != 102) {
                        CouponData coupon = adapter.getCoupon(position);
                        if (coupon != null) {
                            final CouponPayParams item = new CouponPayParams();
                            PayItem pay = new PayItem();
                            pay.name = coupon.getTitle();
                            pay.id = coupon.getRecv_record_id();
                            item.payType = pay;
                            item.price = coupon.getPrice();
                            if (item.price < 0) {
                                item.price = 0;
                            }
                            addCoupon(item);
                            dismiss();
                        }
                    }

                }
            });

            findViewById(R.id.btn_right).setOnClickListener(this);

            loadCoupons();
        }



        public void loadCoupons() {
            // Skipped while a query is running; the callback clears the field.
            if (couponTask == null) {
                couponTask = new QueryCarTask(OrderDetailsActivity.this,
                        new QueryCarTask.QueryCarCallback() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onResult(final Result result, final ResponseQueryCar response) {
                                couponTask = null;
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A response whose body status is 200 fills the list;
                                            // anything else, including a null response, sends the
                                            // outer Result to the activity's message 3.
                                            if (response != null && response.getStatus_code() == 200) {
                                                List<ResponseQueryCar.CouponListBean> coupons = response.getCoupon_list();
                                                int couponCount = coupons.size();
                                                // No coupons hides the row; three coupons show it
                                                // with X3.
                                                if (couponCount == 0) {
                                                    couponUse.setVisibility(View.GONE);
                                                } else {
                                                    couponUse.setVisibility(View.VISIBLE);
                                                    OrderDetailsActivity.this.couponCount.setText(String
                                                            .format("X%s", couponCount));
                                                }

                                                // Each server bean is copied field by field into a
                                                // CouponData, and the adapter is given the dialog's
                                                // own list.
                                                CouponListDialog.this.coupons.clear();
                                                for (ResponseQueryCar.CouponListBean coupon : coupons) {
                                                    CouponData data = new CouponData();
                                                    data.setExpire_timestamp(coupon.getExpire_timestamp());
                                                    data.setId(coupon.getId());
                                                    data.setPrice(coupon.getPrice());
                                                    data.setSend_timestamp(coupon.getSend_timestamp());
                                                    data.setTitle(coupon.getTitle());
                                                    data.setRecv_record_id(coupon.getRecv_record_id());
                                                    CouponListDialog.this.coupons.add(data);
                                                }
                                                adapter.setCoupons(CouponListDialog.this.coupons);
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                OrderDetailsActivity.this.handler.sendMessage(
                                                        OrderDetailsActivity.this.handler.obtainMessage(
                                                                3, result.statusCode, 0, result));
                                            }
                                        }
                                    });

                                }
                            }
                        }, order.car.plateNum);
                couponTask.start();
            }
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {

            // consumed starts true, so every key-down is swallowed; on key-up only back is
            // handled, closing the dialog, and other keys pass on.
            boolean consumed = true;
            if (event.getAction() == KeyEvent.ACTION_UP) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        break;
                    default:
                        consumed = false;
                        break;
                }
            }

            return consumed;
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_right:
                    dismiss();
                    break;
            }
        }

    }

    /**
     * Order menu. Which items show is chosen from order.stat when the dialog is built, each time
     * the menu opens.
     */
    private class OrderMenuDialog extends Dialog implements
            DialogInterface.OnKeyListener, View.OnClickListener {

        public OrderMenuDialog(Context context) {
            // Create custom dialog object
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_menu_order_details);
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            setOnKeyListener(this);
            // The menu window is pinned to the top right and uses its own show and hide animation.
            Window window = getWindow();
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            window.setWindowAnimations(R.style.menu_dailog_anim);

            findViewById(R.id.call_car_owner).setOnClickListener(this);
            findViewById(R.id.revert_order).setOnClickListener(this);
            findViewById(R.id.change_order_member).setOnClickListener(this);
            findViewById(R.id.add_mechanic_history).setOnClickListener(this);
            findViewById(R.id.edit_order_remark).setOnClickListener(this);

            // Revert shows only for posted orders and member change only for states 100 and 101,
            // while the mechanic record item shows in all three known states; other stats keep the
            // layout's defaults.
            switch (order.stat) {
                case 100:
                    //施工中
                    findViewById(R.id.revert_order).setVisibility(View.GONE);
                    findViewById(R.id.revert_order_divider).setVisibility(View.GONE);

                    findViewById(R.id.add_mechanic_history).setVisibility(View.VISIBLE);
                    findViewById(R.id.add_mechanic_history_divider).setVisibility(View.VISIBLE);

                    findViewById(R.id.change_order_member).setVisibility(View.VISIBLE);
                    findViewById(R.id.change_order_member_divider).setVisibility(View.GONE);

                    break;
                case 101:
                    // 挂账
                    findViewById(R.id.revert_order).setVisibility(View.GONE);
                    findViewById(R.id.revert_order_divider).setVisibility(View.GONE);

                    findViewById(R.id.add_mechanic_history).setVisibility(View.VISIBLE);
                    findViewById(R.id.add_mechanic_history_divider).setVisibility(View.VISIBLE);

                    findViewById(R.id.change_order_member).setVisibility(View.VISIBLE);
                    findViewById(R.id.change_order_member_divider).setVisibility(View.GONE);
                    break;

                case 102:
                    //已经入账
                    findViewById(R.id.revert_order).setVisibility(View.VISIBLE);
                    findViewById(R.id.revert_order_divider).setVisibility(View.GONE);

                    findViewById(R.id.add_mechanic_history).setVisibility(View.VISIBLE);
                    findViewById(R.id.add_mechanic_history_divider).setVisibility(View.VISIBLE);

                    findViewById(R.id.change_order_member).setVisibility(View.GONE);
                    findViewById(R.id.change_order_member_divider).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {

            boolean consumed = true;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        this.dismiss();
                        break;
                    default:
                        consumed = false;
                        break;
                }
            }

            return consumed;
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.call_car_owner:
                    // Dials only when a phone is on file, otherwise shows a toast; the menu closes
                    // either way.
                    if (!TextUtils.isEmpty(order.car.ownerPhone)) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                                .parse("tel:" + order.car.ownerPhone));
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }else {
                        CommonUtils.showToast(appContext, "电话号码为空！");
                    }
                    this.dismiss();
                    break;

                case R.id.change_order_member:
                    // Same member picker as the not-member row, under request 10.
                    Intent intent3 = new Intent(OrderDetailsActivity.this, SmartFragmentActivity.class);
                    intent3.putExtra("extra_fragment_class_name",
                            VipListFragment.class.getName());
                    intent3.putExtra("extra_action", 2);
                    startActivityForResult(intent3, 10);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    this.dismiss();
                    break;
                case R.id.add_mechanic_history:
                    Intent intent4 = new Intent(OrderDetailsActivity.this, AddMechanicRecordActivity.class);
                    intent4.putExtra("extra_seq_num", order.seqnum);
                    intent4.putExtra("extra_plate_num", order.car.getPlateNum());
                    startActivity(intent4);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    this.dismiss();

                    break;
                case R.id.edit_order_remark:
                    showRemarkDialog();
                    this.dismiss();
                    break;

                case R.id.revert_order:
                    // Revert is confirmed first; the confirm dialog stays up after this menu
                    // closes, and its confirm button runs revertOrder.
                    final BaseDialog dialog = new BaseDialog(OrderDetailsActivity.this);
                    dialog.setMessage("反入账之后，订单就变为可编辑状态，是否继续？");
                    dialog.getLeftButton().setText("取消");
                    dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.getRightButton().setText("确定");
                    dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            revertOrder();
                            dialog.dismiss();
                        }
                    });
                    if (!OrderDetailsActivity.this.isFinishing()) {
                        dialog.show();
                    }
                    this.dismiss();
                    break;
            }
        }

    }

    private class ProjectEditDialog extends Dialog implements
            View.OnClickListener {
        /**
         * Price per unit, kept so a count change can reprice the line: price 150 at count 3 gives
         * 50.
         */
        private double unitPrice;
        private final ParcelItem project;
        private EditText countEdit;
        private EditText priceEdit;

        public ProjectEditDialog(Context context, ParcelItem item) {
            // Create custom dialog object
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_edit_project);
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            project = item;
            unitPrice = CommonUtils.roundTwo(project.price / project.count);

            ((TextView) findViewById(R.id.name)).setText(project.project.name);

            countEdit = (EditText) findViewById(R.id.count);
            countEdit.setText(String.valueOf(project.count));
            // Editing the count resets the price to count times unitPrice, for example count 4
            // gives 200; an unparseable count counts as 0 and gives a price of 0.
            countEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    double count = 0d;
                    try {
                        count = Double.valueOf(countEdit.getText().toString());
                    } catch (Exception e) {
                    }
                    priceEdit.setText(CommonUtils.formatMoney(count * unitPrice));
                }
            });

            priceEdit = (EditText) findViewById(R.id.price);
            priceEdit.setText(CommonUtils.formatMoney(project.price));
            // Editing the price recomputes unitPrice as price over count, skipped when the count
            // is 0 or unparseable or the price can't be parsed. Count changes write the price
            // field, which also fires this listener and recomputes about the same unit price.
            priceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    double count = 0d;
                    try {
                        count = Double.valueOf(countEdit.getText().toString());
                    } catch (Exception e) {
                    }
                    if (count == 0) {
                        return;
                    }

                    double price;
                    try {
                        price = CommonUtils.parseNumber(priceEdit.getText().toString());
                    } catch (Exception e) {
                        return;
                    }
                    unitPrice = CommonUtils.roundTwo(price / count);
                }
            });

            findViewById(R.id.btn_right).setOnClickListener(this);
            findViewById(R.id.btn_sub).setOnClickListener(this);
            findViewById(R.id.btn_add).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_right:
                    // The update carries only id, count and price. Unparseable count text leaves
                    // count as the fresh ParcelItem holds it; a count of 0 and a bad price are
                    // each refused with a toast, and the dialog stays open.
                    ParcelItem item = new ParcelItem();
                    item.id = project.id;
                    try {
                        item.count = Double.valueOf(countEdit.getText().toString());
                    } catch (Exception e) {
                    }
                    if (item.count == 0) {
                        CommonUtils.showToast(appContext,
                                R.string.auto_entity_order_toast_not_zero);
                        return;
                    }
                    try {
                        item.price = CommonUtils.parseNumber(priceEdit.getText().toString());
                    } catch (Exception e) {
                        CommonUtils.showToast(appContext, "金额格式不正确");
                        return;
                    }
                    updateProject(item);
                    dismiss();
                    break;
                case R.id.btn_sub:
                    double count = 0d;
                    try {
                        count = Double.valueOf(countEdit.getText().toString());
                    } catch (Exception e) {
                    }
                    // Minus works only above 0, so 1 becomes 0 and the price 0; plus treats an
                    // unparseable count as 0, so it becomes 1.
                    if (count > 0) {
                        count -= 1;
                        countEdit.setText(String.valueOf(count));
                        priceEdit.setText(CommonUtils.formatMoney(count * unitPrice));
                    }
                    break;
                case R.id.btn_add:
                    count = 0d;
                    try {
                        count = Double.valueOf(countEdit.getText().toString());
                    } catch (Exception e) {
                    }
                    count += 1;
                    countEdit.setText(String.valueOf(count));
                    priceEdit.setText(CommonUtils.formatMoney(count * unitPrice));
                    break;
            }
        }

    }

    /**
     * Lists the pay types from the server and opens PayOrderEditDialog for the one picked, filled
     * with the amount still owed.
     */
    private class PayTypeListDialog extends Dialog implements
            DialogInterface.OnKeyListener,
            OnClickListener{
        private ListView payTypeList;
        private PayTypeAdapter adapter;
        final Handler handler = new Handler();
        private ArrayList<PayTypeBean> payTypes = new ArrayList<PayTypeBean>();

        public PayTypeListDialog(Context context) {
            // Create custom dialog object
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_pay_type_list);
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            setOnKeyListener(this);
            adapter = new PayTypeAdapter(appContext);

            payTypeList = (ListView) findViewById(R.id.pay_type_list);
            payTypeList.setAdapter(adapter);
            payTypeList.setEmptyView(findViewById(R.id.list_empty_view));
            payTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PayTypeBean payType = adapter.getPayTypeAt(position);
                    if (payType != null) {
                        // Inter id 10002 is refused when the order has no card number; a dialog
                        // offers the member picker under request 10, and the type list closes.
                        if(payType.getInter_id() == 10002 && !order.member.hasCardNum()){
                            final BaseDialog dialog = new BaseDialog(OrderDetailsActivity.this);
                            dialog.setMessage("未绑定会员卡，不可使用会员卡支付");
                            dialog.getLeftButton().setText("取消");
                            dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.getRightButton().setText("绑定会员");
                            dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(OrderDetailsActivity.this, SmartFragmentActivity.class);
                                    intent.putExtra("extra_fragment_class_name",
                                            VipListFragment.class.getName());
                                    intent.putExtra("extra_action", 2);
                                    startActivityForResult(intent, 10);
                                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    dialog.dismiss();
                                }
                            });
                            if(!isFinishing()){
                                dialog.show();
                            }
                            PayTypeListDialog.this.dismiss();
                        }else{
                            // The prefill is projectTotal minus payTotal, rounded to two places
                            // and raised to 0 if negative: 200 and 150 give 50, 150 and 200 give
                            // 0.
                            double balance = CommonUtils.roundTwo(order.projectTotal - order.payTotal);
                            if(balance<0){
                                balance = 0;
                            }
                            PayOrderEditDialog payDialog = new PayOrderEditDialog(OrderDetailsActivity.this,payType,balance);
                            if(!isFinishing()){
                                payDialog.show();
                            }
                            PayTypeListDialog.this.dismiss();
                        }
                    }
                }
            });

            findViewById(R.id.btn_right).setOnClickListener(this);

            loadPayTypes();
        }

        private void loadPayTypes() {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            HttpManager
                    .getInstance()
                    .newCall(
                            HttpManager.buildUrl(ApiConfig.orderPath,
                                    ApiConfig.queryOrderPayTypePath), params)
                    .enqueue(new StringCallback() {
                        // A network failure leaves the list empty and shows nothing.
                        @Override
                        protected void onFailure(Call call, Exception e) {

                        }

                        @Override
                        protected boolean shouldNotify(Call call) {
                            return false;
                        }

                        @Override
                        protected void onResponse(Call call, Result result) {
                            // On success the JSON summary is parsed and the type list replaced in
                            // the adapter; other results go to the activity's message 3.
                            if (result.isSuccess()) {
                                PayTypeListBean couponList = JsonHelper.getGson()
                                        .fromJson(result.summary, PayTypeListBean.class);
                                List<PayTypeBean> temp = couponList.getPay_type_list();

                                payTypes.clear();
                                payTypes.addAll(temp);
                                adapter.setPayTypes(payTypes);
                                adapter.notifyDataSetChanged();
                            } else {
                                OrderDetailsActivity.this.handler.sendMessage(
                                        OrderDetailsActivity.this.handler.obtainMessage(
                                                3, result.statusCode, 0, result));
                            }
                        }
                    });
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {

            boolean consumed = true;
            if (event.getAction() == KeyEvent.ACTION_UP) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        break;
                    default:
                        consumed = false;
                        break;
                }
            }

            return consumed;
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_right:
                    dismiss();
                    break;
            }
        }

    }

    private class RemarkEditDialog extends Dialog implements
            View.OnClickListener {
        public EditText remarkEdit;

        public RemarkEditDialog(Context context) {
            // Create custom dialog object
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_edit_remark);
            setCancelable(true);
            setCanceledOnTouchOutside(true);

            remarkEdit = (EditText) findViewById(R.id.remark);
            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_right:
                    String newText = remarkEdit.getText().toString().trim();
                    // A trimmed text equal to order.remark sends nothing; the dialog just closes.
                    if (newText.equals(order.remark)) {
                        // 没变化
                        dismiss();
                        return;
                    }

                    saveRemark(newText);
                    dismiss();
                    break;
            }
        }

    }

    private void saveRemark(final String newText) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("seqnum", "" + order.seqnum));
        params.add(new BasicNameValuePair("remark", newText));


        // This URL is joined by hand from the base URL with the order and api paths, unlike the
        // buildUrl calls elsewhere.
        String url = StorageConfig.baseUrl + ApiConfig.orderPath + ApiConfig.apiPath
                + ApiConfig.updateOrderRemarkPath;
        HttpManager.getInstance().newCall(url, params)
                .enqueue(new StringCallback() {
                    // A network failure only shows a toast; the remark on screen stays as it was.
                    @Override
                    protected void onFailure(Call call, Exception e) {
                        if (!isFinishing()) {
                            CommonUtils.showToast(appContext, "备注保存失败，请检查网络");
                        }
                    }

                    @Override
                    protected boolean shouldNotify(Call call) {
                        return false;
                    }

                    @Override
                    protected void onResponse(Call call, Result result) {
                        // On 200 the remark is applied locally with no reload: the row is shown
                        // with the new text and order.remark takes the same value.
                        if (result.statusCode == HttpURLConnection.HTTP_OK) {
                            if (orderRemark != null) {
                                orderRemark.setVisibility(View.VISIBLE);
                                orderRemark.setText(newText);
                            }
                            if (order != null) {
                                order.remark = newText;
                            }
                        }else {
                            result.handleError(OrderDetailsActivity.this);
                        }
                    }
                });
    }

    /**
     * Serves the page views held in pages; each view is its own page key, which is why
     * isViewFromObject compares by identity.
     */
    public class ProjectPagerAdapter extends PagerAdapter {

        /**
         * Titles match pages by index: hot first, purchased second.
         */
        String[] titles = {"热门项目", "已购项目"};

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // 0 before initHotTabs runs and 2 after.
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position).view);
            return pages.get(position).view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView(pages.get(position).view);
        }

    }

    private class PayOrderEditDialog extends Dialog implements
            View.OnClickListener {
        private EditText priceEdit;
        private PayTypeBean payType;
        private TextView payTypeView;

        /**
         * price is the amount to prefill, already raised to at least 0 by the caller.
         */
        public PayOrderEditDialog(Context context, PayTypeBean item, double price) {
            // Create custom dialog object
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_edit_pay_order);
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            payType = item;

            payTypeView = (TextView) findViewById(R.id.pay_type);
            payTypeView.setText(item.getName());
            payTypeView.setOnClickListener(this);

            priceEdit = (EditText) findViewById(R.id.price);
            priceEdit.setText(CommonUtils.formatMoney(price));

            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_right:
                    double price = 0;
                    try {
                        price = CommonUtils.parseNumber(priceEdit.getText().toString());
                    } catch (Exception e) {
                    }
                    // A price of 0, including text that can't be parsed, is refused with a toast
                    // and the dialog stays open.
                    if (price == 0) {
                        CommonUtils.showToast(appContext, "付款金额不能为0");
                        break;
                    }
                    // For inter id 10002 a price above the member's remaining balance, e.g. 120
                    // against 100, is refused with a hint and the dialog stays open; otherwise
                    // payOrder runs and the dialog closes.
                    if (payType.getInter_id() == 10002 && order.member.remaining < price) {
                        HintDialog hint = new HintDialog(OrderDetailsActivity.this,
                                "会员余额不足，无法支付");
                        if (!OrderDetailsActivity.this.isFinishing()) {
                            hint.show();
                        }
                        break;
                    } else {
                        payOrder(payType, price);
                    }
                    dismiss();
                    break;
                // Tapping the type name opens a new type list and closes this dialog, so the typed
                // amount is dropped and the next pick prefills the balance again.
                case R.id.pay_type:
                    PayTypeListDialog payTypeListDialog = new PayTypeListDialog(
                            OrderDetailsActivity.this);
                    if (!OrderDetailsActivity.this.isFinishing()) {
                        payTypeListDialog.show();
                    }
                    dismiss();
                    break;

            }
        }
    }

    /**
     * Holds the root view of one pager page.
     */
    private class PageHolder {
        View view;
    }
}
