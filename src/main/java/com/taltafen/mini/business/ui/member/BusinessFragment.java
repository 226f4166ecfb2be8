/*
 * Shows a shop's daily dashboard: income and expense, badges counting pending temporary and debt
 * orders, shop and user names, and a system bulletin banner. Taps on its tiles open other screens.
 * onCreateView binds the views and, if the fragment is already visible, calls onShow, which like
 * onResume starts two background queries. Each query is kept in a volatile field that stays
 * non-null while it runs, and its callback clears the field, checks the activity, then writes
 * results to views on the UI thread. Displayed amounts are saved in onPause and written back when
 * views are bound again.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltafen.mini.Callback;
import com.taltafen.mini.PermissionHelper;
import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.MainStat;
import com.taltafen.mini.business.request.QueryBulletinTask;
import com.taltafen.mini.business.request.QueryBulletinTask.QueryBulletinCallback;
import com.taltafen.mini.business.request.QueryMainStatTask;
import com.taltafen.mini.business.request.QueryMainStatTask.QueryMainStatCallback;
import com.taltafen.mini.business.ui.activity.OrderListActivity;
import com.taltafen.mini.business.ui.activity.PlateNumberActivity;
import com.taltafen.mini.inoutstat.InOutStatDetailFragment2;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.fragment.EditShopInfoFragment;
import com.taltafen.mini.main.ui.fragment.UserInfoFragment;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.recog.plate.PlateRecogActivity;
import com.taltafen.mini.response.ResponseQueryBulletin;
import com.taltafen.mini.util.CommonUtils;

public class BusinessFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = BusinessFragment.class.getSimpleName();

    /**
     * Set in onAttach. appContext goes to the query tasks and to preferences, while activity
     * starts screens and posts results to the UI thread.
     */
    private Activity activity;
    private Context appContext;

    private TextView usernameView, shopNameView;
    private TextView todayIncomeView, todayExpendView;
    /**
     * 待处理临时订单数目
     */
    public TextView tempOrderCount;
    /**
     * 待处理挂账订单数目
     */
    public TextView debtOrderCount;

    /**
     * Replaced by the data of each successful stat query; it starts as an empty instance.
     */
    private MainStat businessInfo = new MainStat();
    /**
     * Hold the text of the two amount views between onPause and the next bindViews, so a rebuilt
     * view shows the last known amounts until a query returns.
     */
    private String cachedTodayIncome = "9999", cachedTodayExpend = "9999";

    /**
     * The banner container is shown or hidden by the bulletin result, and systemHintText holds its
     * content.
     */
    private RelativeLayout systemHintView;
    private TextView systemHintText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_business_manage, container, false);
        bindViews(rootView);
        // viewCreated and visible are fields of BaseFragment. The flag is set before the visible
        // check so that onShow's guard passes and loading starts at once.
        viewCreated = true;
        if (visible) {
            onShow();//显示当前Fragment
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that onShow, if called once the view is gone, starts no queries.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Queries run only once the views exist, because their results are written straight into
        // the bound TextViews.
        if (viewCreated) {
            loadBusinessInfo();
            loadBulletin();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void bindViews(View rootView) {
        usernameView = (TextView) rootView.findViewById(R.id.username);
        shopNameView = (TextView) rootView.findViewById(R.id.shop_name);
        shopNameView.setOnClickListener(this);
        usernameView.setOnClickListener(this);
        todayExpendView = (TextView) rootView.findViewById(R.id.today_expend);
        todayIncomeView = (TextView) rootView.findViewById(R.id.today_income);
        // Runs after both amount views are found and before any query result arrives, so the
        // cached text shows first and is later overwritten by fresh data.
        restoreCachedAmounts();// restore cached amounts
        tempOrderCount = (TextView) rootView.findViewById(R.id.temp_order_count);
        debtOrderCount = (TextView) rootView.findViewById(R.id.debt_order_count);
        systemHintView = (RelativeLayout) rootView.findViewById(R.id.system_hint);
        systemHintText = (TextView) rootView.findViewById(R.id.system_hint_tv);

        rootView.findViewById(R.id.create_order).setOnClickListener(this);
        rootView.findViewById(R.id.temp_order).setOnClickListener(this);
        rootView.findViewById(R.id.recorded_order).setOnClickListener(this);
        rootView.findViewById(R.id.debt_order).setOnClickListener(this);
        rootView.findViewById(R.id.member_recharge).setOnClickListener(this);
        rootView.findViewById(R.id.member_search).setOnClickListener(this);
        rootView.findViewById(R.id.member_create).setOnClickListener(this);
        rootView.findViewById(R.id.in_out_stat).setOnClickListener(this);
        rootView.findViewById(R.id.insurance_ep).setOnClickListener(this);
        rootView.findViewById(R.id.wei_xin_statistics).setOnClickListener(this);
        rootView.findViewById(R.id.coupon_statistics).setOnClickListener(this);
        rootView.findViewById(R.id.coupon_send).setOnClickListener(this);
        rootView.findViewById(R.id.integral_shop).setOnClickListener(this);
    }

    private void restoreCachedAmounts() {
        todayIncomeView.setText(cachedTodayIncome);
        todayExpendView.setText(cachedTodayExpend);
    }

    @Override
    public void onPause() {
        super.onPause();
        // toString drops the underline span, so restored amounts appear as plain text until the
        // next successful load.
        cachedTodayIncome = todayIncomeView.getText().toString();
        cachedTodayExpend = todayExpendView.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewCreated = true;
        // Both data sets load on every resume, whether or not the fragment is marked visible. A
        // call made while a query of the same kind is pending is skipped by the null checks in the
        // loaders.
        loadBusinessInfo();
        loadBulletin();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.create_order: {
                    // The plate entry mode comes from preferences and defaults to 1. Mode 1 opens
                    // the plate number screen, and mode 2 asks for camera permission before
                    // opening recognition. Any other stored value does nothing.
                    int method = SmartPrefs.getInt2(appContext,
                            "plate_num_gain_mode",
                            1);
                    switch (method) {
                        case 1: {
                            intent = new Intent(activity, PlateNumberActivity.class);
                            intent.putExtra("extra_number_usefor", 1);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            break;
                        }
                        case 2: {
                            // The recognition screen is started only from PermissionHelper's
                            // callback, never directly here.
                            PermissionHelper.requestCameraPermission(new Callback<Object>() {
                                @Override
                                public void onResults(Object... params) {
                                    openPlateRecognition();
                                }
                            });
                            break;
                        }
                    }
                    break;
                }
                case R.id.temp_order: {
                    // The three order tiles open the same OrderListActivity and differ only in
                    // title and in the extra_stat value passed (100, 101 or 102).
                    intent = new Intent(activity, OrderListActivity.class);
                    intent.putExtra("extra_title", "临时订单");
                    intent.putExtra("extra_stat", 100);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.debt_order: {
                    intent = new Intent(activity, OrderListActivity.class);
                    intent.putExtra("extra_title", "挂账订单");
                    intent.putExtra("extra_stat", 101);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.recorded_order: {
                    intent = new Intent(activity, OrderListActivity.class);
                    intent.putExtra("extra_title", "入账订单");
                    intent.putExtra("extra_stat", 102);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.member_search: {
                    // Most remaining tiles open SmartFragmentActivity and name the fragment it
                    // should host through extra_fragment_class_name.
                    intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", QuickSearchFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.member_create: {
                    intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", AddVipCardFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.member_recharge: {
                    // Unlike the other tiles, this one uses getActivity() and
                    // startActivityForResult with request code 10 and extra_action 3. The result
                    // is therefore delivered back to this fragment.
                    intent = new Intent(getActivity(), SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", VipListFragment.class.getName());
                    intent.putExtra("extra_action", 3);
                    startActivityForResult(intent, 10);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.insurance_ep: {
                    intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", InsuranceExpireFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.in_out_stat: {
                    intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", InOutStatDetailFragment2.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.wei_xin_statistics: {
                    intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", WeChatStatisticsFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.coupon_statistics: {
                    intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", CouponStatisticsFragment2.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.coupon_send: {
                    intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", SendMemberCouponFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.integral_shop: {
                    intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", IntegralMemberFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.shop_name: {
                    intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", EditShopInfoFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.username: {
                    // User info opens only once a username has been loaded into the view, and the
                    // displayed name is passed along.
                    if (!TextUtils.isEmpty(usernameView.getText().toString())) {
                        intent = new Intent(activity, SmartFragmentActivity.class);
                        intent.putExtra("extra_fragment_class_name", UserInfoFragment.class.getName());
                        intent.putExtra("extra_name", usernameView.getText().toString());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }
                default:
                    break;
            }
        }

    }

    /**
     * 打开车牌识别
     */
    private void openPlateRecognition() {
        // Starts recognition with extra_action 2 and, unlike the tile screens, applies no slide
        // transition.
        Intent intent = new Intent(activity, PlateRecogActivity.class);
        intent.putExtra("extra_action", 2);
        activity.startActivity(intent);
    }

    /**
     * 系统提示文本
     **/
    private volatile QueryBulletinTask bulletinTask;

    private void loadBulletin() {
        // A non-null field means a query is still pending, so this call returns without starting
        // another.
        if (bulletinTask == null) {
            bulletinTask = new QueryBulletinTask(
                    appContext, new QueryBulletinCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Result result, ResponseQueryBulletin data) {
                    // The field is cleared before the activity check, so a later loadBulletin can
                    // start a new query even when this result is dropped.
                    bulletinTask = null;

                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // Views are touched only inside runOnUiThread, which runs the block on the
                    // main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On status 200, a level from 0 to 9 shows the bulletin text, and any
                            // other level hides and clears the banner. Example: level 3 shows it,
                            // while -1 or 10 hides it. Status 300 also hides it, and any other
                            // status goes to result.handleError.
                            if (result.statusCode == 200) {
                                // Assumes the response carries a bulletin whenever the status is
                                // 200.
                                int level = data.getBulletin().getLevel();
                                if (level >= 0 && level < 10) {
                                    systemHintText.setText(data.getBulletin().getContent());
                                    systemHintView.setVisibility(View.VISIBLE);
                                } else {
                                    systemHintView.setVisibility(View.GONE);
                                    systemHintText.setText("");
                                }
                            } else if (result.statusCode == 300) {
                                // 没有系统公告
                                systemHintView.setVisibility(View.GONE);
                                systemHintText.setText("");
                            } else {
                                result.handleError(getActivity());
                            }
                        }
                    });
                }
            }
            );
            bulletinTask.start();
        }
    }

    /**
     * 经营信息
     **/
    private volatile QueryMainStatTask businessInfoTask;

    private void loadBusinessInfo() {
        if (businessInfoTask == null) {
            businessInfoTask = new QueryMainStatTask(
                    appContext, new QueryMainStatCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Result result, MainStat data) {
                    // Cleared first for the same reason as in loadBulletin, so a dropped result
                    // does not block later loads.
                    businessInfoTask = null;

                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result.statusCode == 200) {
                                businessInfo = data;
                                // formatMoney output is wrapped in <u> tags, and Html.fromHtml
                                // turns them into underlined text.
                                todayIncomeView.setText(Html.fromHtml("<u>" + CommonUtils.formatMoney(data.income) + "</u>"));
                                todayExpendView.setText(Html.fromHtml("<u>" + CommonUtils.formatMoney(data.expend) + "</u>"));
                                // Badge rule: a count of 0 or less hides the badge but keeps its
                                // space (INVISIBLE). A count from 1 to 99 shows the number at size
                                // 12, and anything above 99 shows "99+" at size 10. Example: 7
                                // shows "7", while 150 shows "99+".
                                if (data.tempCount > 0) {
                                    tempOrderCount.setVisibility(View.VISIBLE);
                                    if (data.tempCount > 99) {
                                        tempOrderCount.setText("99+");
                                        tempOrderCount.setTextSize(10);
                                    } else {
                                        tempOrderCount.setText(String.valueOf(data.tempCount));
                                        tempOrderCount.setTextSize(12);
                                    }
                                } else {
                                    tempOrderCount.setVisibility(View.INVISIBLE);
                                }
                                // Debt orders use the same badge rule as temporary orders.
                                if (data.debtCount > 0) {
                                    debtOrderCount.setVisibility(View.VISIBLE);
                                    if (data.debtCount > 99) {
                                        debtOrderCount.setText("99+");
                                        debtOrderCount.setTextSize(10);
                                    } else {
                                        debtOrderCount.setText(String.valueOf(data.debtCount));
                                        debtOrderCount.setTextSize(12);
                                    }
                                } else {
                                    debtOrderCount.setVisibility(View.INVISIBLE);
                                }
                                shopNameView.setText(data.shopName);
                                usernameView.setText(data.username);
                                // The shop name is also stored in preferences under key_shop_name,
                                // with activity as the context.
                                SmartPrefs.putString(activity, "key_shop_name", data.shopName);
                            } else {
                                result.handleError(getActivity());
                            }
                        }
                    });
                }
            }
            );
            businessInfoTask.start();
        }
    }
}
