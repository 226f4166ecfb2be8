/*
 * Shows one member card's details, bound cars and purchased items, and opens the screens that
 * edit, recharge, refund or send coupons for it. onAttach decodes the member from the launching
 * intent's bytes into memberData; when the fragment is shown, loadMember queries the server by
 * card number, refreshes memberData and the purchase lists, and bindData pushes everything into
 * the views and button states. Child screens are started for a result and a RESULT_OK reply
 * triggers another loadMember. The two purchase dialogs can delete an entry, and a successful
 * delete also reloads the member.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarInfo2;
import com.taltafen.mini.business.a.b.CouponBody;
import com.taltafen.mini.business.a.b.MemberBindInfo;
import com.taltafen.mini.business.a.b.MemberData;
import com.taltafen.mini.business.a.b.PurchaseItem;
import com.taltafen.mini.business.request.DeletePurchasePackageTask;
import com.taltafen.mini.business.request.DeletePurchaseProjectTask;
import com.taltafen.mini.business.request.MemberQueryTask;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.AtMostListView;
import com.taltafen.mini.response.ResponseDeletePurchasePackage;
import com.taltafen.mini.response.ResponseDeletePurchaseProject;
import com.taltafen.mini.response.ResponseQueryMember;
import com.taltafen.mini.util.CommonUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VipDetailFragment extends BaseFragment implements OnClickListener, OnItemClickListener {

    private static final String TAG = VipDetailFragment.class.getSimpleName();
    private Context appContext;

    private ImageButton mRefreshButton;

    // Summary part
    private TextView mCategoryNameView;
    private TextView mCardNumView;
    private TextView mPhoneNumView;
    private TextView mNameView;
    private TextView mRemainingView;
    private TextView mRemarkView;
    private Button mBalanceRechargeButton;
    private Button balanceRefundButton;
    private Button serviceRechargeButton;
    private Button packageRechargeButton;

    // Car list part
    private AtMostListView carListView;
    private BindCarAdapter carAdapter;

    // Vip Package part
    private AtMostListView packageListView;
    /**
     * Built in onAttach over purchaseItems; buildPurchaseItems clears and refills that same list
     * object and never replaces it, so bindData only has to call notifyDataSetChanged.
     */
    private OrderItemAdapter packageAdapter;

    private Button mSendCouponButton;
    private Activity activity;
    /**
     * Drives the WeChat binding UI for memberData.cardNum; it is created in initViews and
     * recreated when the edit screen returns a new card number.
     */
    private WechatBinder wechatBinder;
    private HintDialog bindTipDialog;
    /**
     * Taken from the last successful member query (bind_wechat == 1). It is false until the first
     * query returns, so coupons are refused and the QR binder is offered until then.
     */
    private boolean bindWechat;
    private HintDialog disabledTipDialog;
    /**
     * Single shared model of the member: filled from the intent in onAttach, overwritten by each
     * successful query, shown by bindData and marshalled into every child screen's intent.
     */
    private MemberData memberData = new MemberData();

    /**
     * Raw purchase list from the last query, kept only as input for buildPurchaseItems.
     */
    private List<ResponseQueryMember.PurchaseProjectListBean> purchaseProjects = new ArrayList<ResponseQueryMember.PurchaseProjectListBean>();
    /**
     * Display list for the package list view: plain projects as single entries, package rows as
     * grouped entries holding their PackageItems.
     */
    private List<PurchaseItem> purchaseItems = new ArrayList<PurchaseItem>();
    /**
     * Each task field is non-null only while its request is in flight; the request methods skip
     * starting a second one until the callback resets it.
     */
    private DeletePurchasePackageTask deletePackageTask = null;
    private DeletePurchaseProjectTask deleteProjectTask = null;
    /**
     * Guards loadMember the same way, so repeated refresh triggers while a query runs are ignored.
     */
    private MemberQueryTask queryMemberTask = null;
    /**
     * 1 puts every action button into the disabled look and behaviour in updateButtonStates; it
     * comes first from the intent, then from member.getRemoved() on each query.
     */
    private int vipDisabledState;

    /**
     * Runs before onCreateView, so the adapters and the card number that initViews and loadMember
     * rely on are prepared here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();
        Intent intent = activity.getIntent();
        if (intent != null) {
            // Defaults to 0 (enabled) when the launcher did not pass the extra.
            vipDisabledState = intent.getIntExtra("action_diable_vip", 0);
            byte[] body = intent.getByteArrayExtra("extra_data");
            Parcel p = Parcel.obtain();
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before the fields are read back in the order the sender wrote them.
            p.unmarshall(body, 0, body.length);
            p.setDataPosition(0);
            MemberBindInfo bindInfo = new MemberBindInfo();
            bindInfo.readFromParcel(p);
            p.recycle();

            // Only the identity and text fields come from the intent; balance, cars and purchases
            // stay empty until loadMember fills them.
            memberData.id = bindInfo.id;
            memberData.categoryName = bindInfo.categoryName;
            memberData.cardNum = bindInfo.cardNum;
            memberData.phoneNum = bindInfo.phoneNum;
            memberData.name = bindInfo.name;
            memberData.remark = bindInfo.remark;

            packageAdapter = new OrderItemAdapter(getActivity(), purchaseItems, R.layout.list_item_vip_pack);
            carAdapter = new BindCarAdapter(appContext);
        }
    }

    /**
     * Dismisses any hint dialog still showing so its window does not outlive the activity, and
     * drops the binder reference.
     */
    @Override
    public void onDestroy() {
        wechatBinder = null;
        if (bindTipDialog != null) {
            bindTipDialog.dismiss();
        }
        bindTipDialog = null;
        if (disabledTipDialog != null) {
            disabledTipDialog.dismiss();
        }
        disabledTipDialog = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vip_details, container, false);
        initViews(root);
        // viewCreated and visible can be set in either order; whichever comes second triggers
        // onShow, so the first load happens only once the views exist.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return root;
    }

    /**
     * Reloads the member every time the fragment becomes visible, but only after the views are
     * built, since loadMember and bindData touch them.
     */
    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            loadMember();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View root) {
        // The binder is built for the card number shown; a replaced card gets a new binder.
        wechatBinder = new WechatBinder(activity, memberData.cardNum);
        final ActionBar actionBar = (ActionBar) root.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });
        actionBar.addRightTextItem("编辑", new OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditPage();
            }
        });
        mRefreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMember();
                    }
                });
        // The refresh button is hidden, so refreshing normally happens through onShow and result
        // callbacks; the spin animation in loadMember still targets it.
        mRefreshButton.setVisibility(View.GONE);

        // Tapping any of the editable summary fields opens the same edit page through onClick.
        mCategoryNameView = (TextView) root.findViewById(R.id.category_name);
        mCategoryNameView.setOnClickListener(this);
        mCardNumView = (TextView) root.findViewById(R.id.card_num);
        mCardNumView.setOnClickListener(this);
        mPhoneNumView = (TextView) root.findViewById(R.id.phone_num);
        mPhoneNumView.setOnClickListener(this);
        mNameView = (TextView) root.findViewById(R.id.name);
        mNameView.setOnClickListener(this);
        mRemainingView = (TextView) root.findViewById(R.id.remaining);

        mRemarkView = (TextView) root.findViewById(R.id.remark);
        mRemarkView.setOnClickListener(this);

        mBalanceRechargeButton = (Button) root.findViewById(R.id.balance_recharge);
        balanceRefundButton = (Button) root.findViewById(R.id.balance_refund);
        serviceRechargeButton = (Button) root.findViewById(R.id.service_recharge);
        packageRechargeButton = (Button) root.findViewById(R.id.package_recharge);
        mSendCouponButton = (Button) root.findViewById(R.id.send_coupon);
        balanceRefundButton.setOnClickListener(this);
        mBalanceRechargeButton.setOnClickListener(this);
        serviceRechargeButton.setOnClickListener(this);
        packageRechargeButton.setOnClickListener(this);
        mSendCouponButton.setOnClickListener(this);

        // Each row click picks a dialog by the row type: a grouped package or a single project.
        packageListView = (AtMostListView) root.findViewById(R.id.list_package);
        packageListView.setEmptyView(root.findViewById(R.id.list_package_empty_view));
        packageListView.setAdapter(packageAdapter);
        packageListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String title;
                String startTime;
                String endTime;
                // For a grouped package the dates shown come from its first PackageItem, which is
                // also the item whose creation time and name keyed the group in
                // buildPurchaseItems.
                if (purchaseItems.get(position).isPackage()) {
                    PurchaseItem item = purchaseItems.get(position);
                    title = item.getPackageName();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
                    // Timestamps are seconds; multiplying by the long literal 1000L yields
                    // milliseconds as a long for Date. Example: 86400 seconds becomes 86400000 ms,
                    // one day after the epoch, shown in the device time zone.
                    startTime = sdf
                            .format(new Date(item.getPackages().get(0).getCreateTimestamp() * 1000L));
                    endTime = sdf.format(new Date(item.getPackages().get(0)
                            .getExpireTimestamp() * 1000L));
                    showPackagesDialog(startTime, endTime, title, purchaseItems.get(position).getPackages(),
                            item.getPackages().get(0).getCreateTimestamp());

                } else {
                    // A single project is deleted by its id, so only that id goes to the dialog.
                    PurchaseItem item = purchaseItems.get(position);
                    title = item.getProjectName();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
                    startTime = sdf.format(new Date(item.getCreateTimestamp() * 1000L));
                    endTime = sdf.format(new Date(item.getExpireTimestamp() * 1000L));
                    showItemsDialog(startTime, endTime, title, item.getId());
                }
            }
        });

        // Car list
        carListView = (AtMostListView) root.findViewById(R.id.list_car);
        carListView.setEmptyView(root.findViewById(R.id.list_empty_view));
        carListView.setAdapter(carAdapter);
        carListView.setOnItemClickListener(this);

        root.findViewById(R.id.btn_submit).setOnClickListener(this);
        root.findViewById(R.id.package_recharge).setOnClickListener(this);
        root.findViewById(R.id.iv_qrcode).setOnClickListener(this);

        // Shows the intent data at once, before the first query finishes.
        bindData();
    }

    /**
     * Swaps both background and click listener of the five action buttons; in the disabled state
     * each tap shows one shared hint dialog instead of performing the action.
     */
    private void updateButtonStates() {
        if (vipDisabledState == 1) {
            mSendCouponButton.setBackgroundResource(R.drawable.btn_common_bg_disable);
            mBalanceRechargeButton.setBackgroundResource(R.drawable.btn_common_bg_disable);
            balanceRefundButton.setBackgroundResource(R.drawable.btn_common_bg_disable);
            serviceRechargeButton.setBackgroundResource(R.drawable.btn_common_bg_disable);
            packageRechargeButton.setBackgroundResource(R.drawable.btn_common_bg_disable);
            // The dialog is created once and reused; the isShowing check stops repeated taps from
            // stacking it.
            final OnClickListener disabledClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (disabledTipDialog == null) {
                        disabledTipDialog = new HintDialog(activity, "会员已禁用,不可进行操作!");
                    }
                    if (!disabledTipDialog.isShowing()) {
                        disabledTipDialog.show();
                    }
                }
            };
            mSendCouponButton.setOnClickListener(disabledClickListener);
            mBalanceRechargeButton.setOnClickListener(disabledClickListener);
            balanceRefundButton.setOnClickListener(disabledClickListener);
            serviceRechargeButton.setOnClickListener(disabledClickListener);
            packageRechargeButton.setOnClickListener(disabledClickListener);
        } else {
            mSendCouponButton.setBackgroundResource(R.drawable.btn_common_bg);
            mBalanceRechargeButton.setBackgroundResource(R.drawable.btn_common_bg);
            balanceRefundButton.setBackgroundResource(R.drawable.btn_common_bg);
            serviceRechargeButton.setBackgroundResource(R.drawable.btn_common_bg);
            packageRechargeButton.setBackgroundResource(R.drawable.btn_common_bg);
            mSendCouponButton.setOnClickListener(this);
            mBalanceRechargeButton.setOnClickListener(this);
            balanceRefundButton.setOnClickListener(this);
            serviceRechargeButton.setOnClickListener(this);
            packageRechargeButton.setOnClickListener(this);
        }
    }

    /**
     * Passes the whole package group and the group's creation timestamp; the dialog needs both to
     * request deletion of that group.
     */
    private void showPackagesDialog(String startTime, String endTime, String title,
            List<PurchaseItem.PackageItem> items, long timestamp) {
        PurchasedPackageDialog dialog = new PurchasedPackageDialog(getActivity(), startTime,
                endTime, title, items, timestamp);
        // Showing a dialog on a finishing activity would fail to attach its window, so the dialog
        // is built but skipped.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    private void showItemsDialog(String startTime, String endTime, String title, int projectId) {
        PurchasedItemDialog dialog = new PurchasedItemDialog(getActivity(), startTime, endTime,
                title, projectId);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Sends memberData to the edit screen as marshalled Parcel bytes under extra_data, the same
     * form onAttach reads, and waits for request code 28.
     */
    private void openEditPage() {
        final Parcel p = Parcel.obtain();
        memberData.writeToParcel(p);
        // Rewinds the parcel after writing; the bytes are then copied out by marshall before
        // recycle returns the parcel to the pool.
        p.setDataPosition(0);

        final Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name",
                EditVipCardFragment.class.getName());
        intent.putExtra("extra_data", p.marshall());
        p.recycle();
        activity.startActivityForResult(intent, 28);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Pushes memberData into the summary views, hands the car list to its adapter, refreshes the
     * package list and then reapplies the enabled or disabled button state.
     */
    private void bindData() {
        mCategoryNameView.setText(memberData.categoryName);
        mPhoneNumView.setText(memberData.phoneNum);
        mNameView.setText(memberData.name);
        mRemainingView.setText(CommonUtils.formatMoney(memberData.remaining));
        mCardNumView.setText(memberData.cardNum);
        mRemarkView.setText(memberData.remark);

        // Car list
        carAdapter.setItems(memberData.cars);
        // setItems alone does not redraw the list; notifying both adapters makes the lists pick up
        // the new cars and the rebuilt purchaseItems.
        carAdapter.notifyDataSetChanged();

        // Package list
        packageAdapter.notifyDataSetChanged();

        // Update button states
        updateButtonStates();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles the summary fields, the action buttons and the QR icon; each screen switch uses a
     * slide animation matching its direction.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.remark:
                case R.id.name:
                case R.id.category_name:
                case R.id.card_num:
                case R.id.phone_num:
                    // All five summary fields lead to one edit page.
                    openEditPage();
                    break;
                case R.id.btn_submit:
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    break;

                case R.id.send_coupon:
                    // Coupons need a WeChat-bound member; the card number, name and phone go to
                    // the coupon screen as a JSON string, and no result is awaited.
                    if (bindWechat) {
                        CouponBody cb = new CouponBody();
                        cb.setCard_num(memberData.cardNum);
                        cb.setName(memberData.name);
                        cb.setPhonenum(memberData.phoneNum);
                        Intent i = new Intent(activity, SmartFragmentActivity.class);
                        i.putExtra("extra_fragment_class_name",
                                SendMemberCouponFragment.class.getName());
                        i.putExtra("extra_data", new Gson().toJson(cb));
                        activity.startActivity(i);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    } else {
                        CommonUtils.showToast(getActivity(), "会员绑定微信公众号之后才可以赠送优惠券");
                    }

                    break;

                // Refund and recharge open the same screen with request code 29, told apart only
                // by action_value: 2 here and 1 for the recharge button.
                case R.id.balance_refund: {
                    final Parcel p = Parcel.obtain();
                    memberData.writeToParcel(p);
                    p.setDataPosition(0);

                    final Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name",
                            RechargeFragment2.class.getName());
                    intent.putExtra("extra_data", p.marshall());
                    p.recycle();
                    // 退款
                    intent.putExtra("action_value", 2);
                    activity.startActivityForResult(intent, 29);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                    break;

                case R.id.balance_recharge: {
                    final Parcel p = Parcel.obtain();
                    memberData.writeToParcel(p);
                    p.setDataPosition(0);

                    final Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name",
                            RechargeFragment2.class.getName());
                    intent.putExtra("extra_data", p.marshall());
                    p.recycle();
                    intent.putExtra("action_value", 1);
                    activity.startActivityForResult(intent, 29);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                    break;
                case R.id.iv_qrcode:
                    // A bound member gets a hint that binding again is not allowed; otherwise the
                    // binder for the current card number is shown.
                    if (bindWechat) {
                        if (bindTipDialog == null) {
                            bindTipDialog = new HintDialog(activity, "该会员已被用户绑定，不允许重复绑定");
                        }
                        if (!bindTipDialog.isShowing()) {
                            bindTipDialog.show();
                        }
                    } else {
                        wechatBinder.show();
                    }
                    break;
                case R.id.service_recharge: {
                    final Parcel p = Parcel.obtain();
                    memberData.writeToParcel(p);
                    p.setDataPosition(0);

                    final Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name",
                            RechargeFragment.class.getName());
                    intent.putExtra("extra_data", p.marshall());
                    p.recycle();
                    // Service and package recharge share request code 31, so onActivityResult
                    // reloads after either one succeeds.
                    activity.startActivityForResult(intent, 31);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.package_recharge: {
                    final Parcel p = Parcel.obtain();
                    memberData.writeToParcel(p);
                    p.setDataPosition(0);

                    final Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name",
                            VipPackageRechargeFragment.class.getName());
                    intent.putExtra("extra_data", p.marshall());
                    p.recycle();
                    activity.startActivityForResult(intent, 31);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Every known request code reloads the member on RESULT_OK; cancelled or other results leave
     * the shown data unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 28:
                if (resultCode == Activity.RESULT_OK) {
                    // The edit screen returns the possibly changed card number, which the binder
                    // and the following query must use, so both are updated before loadMember.
                    memberData.cardNum = data.getStringExtra("extra_data");
                    wechatBinder = new WechatBinder(activity, memberData.cardNum);
                    loadMember();
                }
                break;

            case 29:
                if (resultCode == Activity.RESULT_OK) {
                    loadMember();
                }
                break;

            case 31:
                if (resultCode == Activity.RESULT_OK) {
                    loadMember();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Deletes a purchased package group identified by name, creation timestamp as a string and
     * card number; a request already in flight makes this call a no-op.
     */
    private void requestDeletePackage(String packageName, long timestamp) {
        if (deletePackageTask == null) {
            deletePackageTask = new DeletePurchasePackageTask(getActivity(), new DeletePurchasePackageTask.Callback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final Result result,
                        final ResponseDeletePurchasePackage response) {
                    // Cleared first so a new delete can start even when the activity is gone and
                    // the result is dropped.
                    deletePackageTask = null;
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // The result is applied on the UI thread because it touches views through
                        // loadMember or the error handler.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == 200) {
                                    loadMember();
                                } else {
                                    result.handleError(VipDetailFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, packageName, String.valueOf(timestamp), memberData.cardNum);
            deletePackageTask.start();
        }

    }

    /**
     * Deletes one purchased project by id, with the same one-at-a-time guard and reload-on-200
     * flow as the package delete.
     */
    private void requestDeleteProject(int projectId) {
        if (deleteProjectTask == null) {
            deleteProjectTask = new DeletePurchaseProjectTask(getActivity(), new DeletePurchaseProjectTask.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result,
                        final ResponseDeletePurchaseProject response) {
                    deleteProjectTask = null;
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == 200) {
                                    loadMember();
                                } else {
                                    result.handleError(VipDetailFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, String.valueOf(projectId));
            deleteProjectTask.start();
        }
    }

    /**
     * Queries the member by the current card number and, on status 200, rewrites memberData, cars,
     * purchase items and the WeChat flag before calling bindData; other statuses go to the
     * result's error handler.
     */
    private void loadMember() {
        // While a query runs, further calls do nothing, including the refresh spin start.
        if (queryMemberTask == null) {
            mRefreshButton.startAnimation(AnimationUtils.loadAnimation(appContext,
                    R.anim.rotate_circle));

            queryMemberTask = new MemberQueryTask(getActivity(), new MemberQueryTask.Callback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final Result result, final ResponseQueryMember bindInfo) {
                    // Reset before the activity check, so a result arriving after the screen
                    // closed still frees the guard.
                    queryMemberTask = null;
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The spin stops on success and on error alike.
                                mRefreshButton.clearAnimation();
                                if (result.statusCode == 200) {
                                    ResponseQueryMember.MemberBean member = bindInfo.getMember();
                                    memberData.cardNum = member.getCard_num();
                                    memberData.categoryName = member.getCategory().getName();
                                    memberData.categoryId = member.getCategory().getId();
                                    memberData.remark = member.getRemark();
                                    memberData.name = member.getName();
                                    memberData.phoneNum = member.getPhonenum();
                                    memberData.remaining = member.getRemaining();
                                    // The removed flag replaces the value from the intent, so
                                    // updateButtonStates inside bindData reflects the server's
                                    // view.
                                    vipDisabledState = member.getRemoved();

                                    // A new list is built and assigned, so the adapter receives a
                                    // fresh list on each load.
                                    ArrayList<CarInfo2> carInfoList = new ArrayList<CarInfo2>();
                                    for (ResponseQueryMember.BindCarListBean car : bindInfo
                                            .getBind_car_list()) {
                                        CarInfo2 info2 = new CarInfo2();
                                        info2.brand = car.getBrand();
                                        info2.plateNum = car.getPlatenum();
                                        carInfoList.add(info2);
                                    }
                                    memberData.cars = carInfoList;

                                    // purchaseProjects is refilled before buildPurchaseItems,
                                    // which reads it to rebuild purchaseItems.
                                    purchaseProjects.clear();
                                    purchaseProjects.addAll(bindInfo.getPurchase_project_list());
                                    buildPurchaseItems();
                                    bindWechat = (member.getBind_wechat() == 1 ? true : false);
                                    if (bindWechat) {
                                        mSendCouponButton.setBackgroundResource(R.drawable.btn_common_bg);
                                    } else {
                                        mSendCouponButton
                                                .setBackgroundResource(R.drawable.btn_common_bg_disable);
                                    }

                                    // Runs last so the views see all the fields updated above.
                                    bindData();
                                } else {
                                    result.handleError(VipDetailFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, memberData.cardNum);
            queryMemberTask.start();
        }
    }

    /**
     * Turns the flat purchase list into display rows: non-package projects keep their order, then
     * package entries are grouped by package name plus creation timestamp and appended as one row
     * per group. Example: project A, package P at 100, project B, package P at 100, package P at
     * 200 gives [A, B, P@100 with two items, P@200 with one item].
     */
    private void buildPurchaseItems() {
        purchaseItems.clear();
        List<PurchaseItem.PackageItem> packageItems = new ArrayList<PurchaseItem.PackageItem>();
        for (ResponseQueryMember.PurchaseProjectListBean bean : purchaseProjects) {
            PurchaseItem item = new PurchaseItem();
            item.setPackageName(bean.getPackage_name());
            item.setCreateTimestamp(bean.getCreate_timestamp());
            item.setExpireTimestamp(bean.getExpire_timestamp());
            item.setId(bean.getId());
            item.setRemaining(bean.getRemaining());
            item.setTotal(bean.getTotal());
            item.setProjectName(bean.getProject_name());
            // The PurchaseItem built above is used only for projects; package entries are copied
            // into a PackageItem and wait for grouping.
            if (item.isPackage()) {
                PurchaseItem.PackageItem packageItem = new PurchaseItem.PackageItem();
                packageItem.setRemaining(bean.getRemaining());
                packageItem.setTotal(bean.getTotal());
                packageItem.setProjectName(bean.getProject_name());
                packageItem.setCreateTimestamp(bean.getCreate_timestamp());
                packageItem.setExpireTimestamp(bean.getExpire_timestamp());
                packageItem.setPackageName(bean.getPackage_name());
                packageItems.add(packageItem);
            } else {
                purchaseItems.add(item);
            }
        }
        // 重新组装数据
        if (packageItems.size() > 0) {
            // The first package entry always starts a group, so the loop below can begin at index
            // 1.
            PurchaseItem.PackageItem packageItem = packageItems.get(0);
            PurchaseItem newItem = new PurchaseItem();
            newItem.setPackageName(packageItem.getPackageName());
            List<PurchaseItem.PackageItem> items = new ArrayList<PurchaseItem.PackageItem>();
            items.add(packageItem);
            newItem.setPackages(items);
            purchaseItems.add(newItem);
            for (int i = 1; i < packageItems.size(); i++) {
                PurchaseItem.PackageItem item = packageItems.get(i);
                boolean hasItem = false;

                long timestamp = item.getCreateTimestamp();
                String packageName = item.getPackageName();
                for (PurchaseItem item1 : purchaseItems) {
                    if (item1.isPackage()) {
                        List<PurchaseItem.PackageItem> packages = item1.getPackages();
                        // Matches against each group's first item, the one that created the group;
                        // names are compared with equals, and a null package name here would
                        // throw.
                        if (timestamp == packages.get(0).getCreateTimestamp()
                                && packageName.equals(packages.get(0).getPackageName())) {
                            packages.add(item);
                            hasItem = true;
                            break;
                        }
                    }
                }
                // No existing group shares this name and timestamp, so the entry starts a new
                // group at the end of the list.
                if (!hasItem) {
                    PurchaseItem item1 = new PurchaseItem();
                    item1.setPackageName(item.getPackageName());
                    List<PurchaseItem.PackageItem> packages = new ArrayList<PurchaseItem.PackageItem>();
                    packages.add(item);
                    item1.setPackages(packages);
                    purchaseItems.add(item1);
                }
            }
        }
    }

    /**
     * Opens the car detail screen for the tapped car's plate; a null from the adapter, as for an
     * out-of-range position, does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CarInfo2 carInfo = carAdapter.getCarAt(position);
        if (carInfo != null) {
            Intent intent = new Intent(activity, CarInfoActivity.class);
            intent.putExtra("extra_car_plate", carInfo.plateNum);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Lists the items of one purchased package group; the left button deletes the whole group by
     * its name and creation timestamp, the right button just closes.
     */
    private class PurchasedPackageDialog extends Dialog implements DialogInterface.OnKeyListener,
            View.OnClickListener {
        private TextView startTimeView;
        private TextView endTimeView;
        private TextView titleView;
        private ListView couponListView;
        private PackageListAdapter couponAdapter;
        private String packageName;
        private long timestamp;

        public PurchasedPackageDialog(Context context, String startTime, String endTime,
                String title, List<PurchaseItem.PackageItem> items, long timestamp) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_purchased_packages_dialog);
            // Back is handled by the key listener below, and a touch outside the dialog dismisses
            // it.
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            setOnKeyListener(this);
            // The group key is kept here because the delete request needs it, while the item list
            // only feeds the adapter.
            this.timestamp = timestamp;
            packageName = title;
            startTimeView = (TextView) findViewById(R.id.time_start);
            endTimeView = (TextView) findViewById(R.id.time_end);
            titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
            startTimeView.setText(startTime);
            endTimeView.setText(endTime);
            couponAdapter = new PackageListAdapter(appContext);
            couponAdapter.setPackages(items);
            couponListView = (ListView) findViewById(R.id.coupon_list);
            couponListView.setAdapter(couponAdapter);
            couponListView.setEmptyView(findViewById(R.id.list_empty_view));

            findViewById(R.id.btn_right).setOnClickListener(this);
            findViewById(R.id.btn_left).setOnClickListener(this);
        }

        // Consumes every key press; on release only the back key is handled, by dismissing
        @Override
        public boolean onKey(DialogInterface dialog,
                int keyCode, KeyEvent event) {
            boolean handled = true;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                } else {
                    handled = false;
                }
            }
            return handled;
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.btn_right:
                        dismiss();
                        break;
                    case R.id.btn_left:
                        // The delete is started and the dialog closes at once; the list refreshes
                        // later when the request succeeds.
                        requestDeletePackage(packageName, timestamp);
                        dismiss();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Shows one purchased project with its dates; the left button deletes it by id, the right
     * button just closes.
     */
    private class PurchasedItemDialog extends Dialog implements DialogInterface.OnKeyListener,
            View.OnClickListener {
        private TextView startTimeView;
        private TextView endTimeView;
        private TextView titleView;
        private int projectId;

        public PurchasedItemDialog(Context context, String startTime, String endTime,
                String title, int projectId) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_purchased_items_dialog);
            // Unlike the package dialog this one is cancelable, so the back key cancels it through
            // default handling.
            setCancelable(true);
            setOnKeyListener(this);
            this.projectId = projectId;
            startTimeView = (TextView) findViewById(R.id.time_start);
            endTimeView = (TextView) findViewById(R.id.time_end);
            titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
            startTimeView.setText(startTime);
            endTimeView.setText(endTime);

            findViewById(R.id.btn_right).setOnClickListener(this);
            findViewById(R.id.btn_left).setOnClickListener(this);
        }

        /**
         * Returning false leaves every key to the dialog's default handling.
         */
        @Override
        public boolean onKey(DialogInterface dialog,
                int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.btn_right:
                        dismiss();
                        break;
                    // Dismissing right after starting the request does not wait for the result;
                    // success reloads the member list.
                    case R.id.btn_left:
                        requestDeleteProject(projectId);
                        dismiss();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
