/*
 * Loads the shop's profile from the server into editable fields and sends edits back. setupViews
 * binds the five EditTexts and the hint view, wires the close, update and submit buttons, and then
 * starts QueryShopInfoTask through loadData. On status 200 the query result fills the fields and
 * an HTML status line. Submit needs a name that is not empty after trimming, and then starts
 * ModifyShopTask with all five trimmed values. Each task field also guards against a request
 * already in flight: a task is built only while its field is null, and the result callback clears
 * it. Views are updated only inside runOnUiThread.
 */
package com.taltafen.mini.main.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltafen.mini.R;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.network.ModifyShopTask;
import com.taltafen.mini.main.network.QueryShopInfoTask;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.response.ResponseModifyShop;
import com.taltafen.mini.response.ResponseQueryShopInfo;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.web.WebActivity;

public class EditShopInfoFragment extends BaseFragment {

    private static final String TAG = EditShopInfoFragment.class.getSimpleName();

    private Activity activity;
    private Context appContext;

    private EditText nameEdit;
    private EditText addressEdit;
    private EditText invoiceEdit;
    private EditText phoneEdit;
    private EditText faxEdit;
    private TextView hintView;

    /**
     * Non-null while a modify request is pending. Repeated submit taps during that time are
     * ignored.
     */
    private ModifyShopTask modifyTask = null;
    /**
     * Non-null while a query is pending. A second loadData during that time does not start another
     * request.
     */
    private QueryShopInfoTask queryTask = null;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_shop_info, container, false);

        setupViews(rootView);

        // viewCreated is set before visible is checked, so an earlier onShow call can finish its
        // view-dependent part now.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (!viewCreated) {
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void setupViews(View rootView) {
        ActionBar actionBar = ((ActionBar) rootView.findViewById(R.id.action_bar));
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity is read at click time, so a click after detach does nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                }
            }
        });

        nameEdit = (EditText) rootView.findViewById(R.id.shop_name);
        addressEdit = (EditText) rootView.findViewById(R.id.shop_address);
        invoiceEdit = (EditText) rootView.findViewById(R.id.shop_invoice);
        phoneEdit = (EditText) rootView.findViewById(R.id.shop_phone);
        faxEdit = (EditText) rootView.findViewById(R.id.shop_fax);

        hintView = (TextView) rootView.findViewById(R.id.hint);
        rootView.findViewById(R.id.tv_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This slides in from the right, the mirror of the slide-right animation used when
                // closing.
                activity.startActivity(new Intent(activity, WebActivity.class));
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        rootView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the name is checked. A name of only spaces trims to empty and shows the
                // toast, while the other fields may be sent as empty strings.
                String name = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    CommonUtils.showToast(activity, "门店名称不可为空",Toast.LENGTH_SHORT);
                }else{
                    submitShop(
                            name,
                            addressEdit.getText().toString().trim(),
                            invoiceEdit.getText().toString().trim(),
                            phoneEdit.getText().toString().trim(),
                            faxEdit.getText().toString().trim()
                    );
                }
            }
        });

        // The query starts only after every view field is assigned, so the result callback always
        // has views to fill. Each new view creation issues a query unless one is still pending.
        loadData();
    }

    private void loadData() {
        queryShopInfo();
    }

    private void submitShop(String name, String address, String invoice, String phone, String fax) {
        // If a modify request is pending, this call returns without effect and the newly entered
        // values are dropped.
        if (modifyTask == null) {
            modifyTask = new ModifyShopTask(activity, new ModifyShopTask.ModifyShopListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, ResponseModifyShop response) {
                    // Cleared before the activity check, so submitting works again even when this
                    // result is discarded.
                    modifyTask = null;
                    final Activity activity = getActivity();
                    // If the fragment has left its activity or the activity is finishing, the
                    // result is dropped with no toast.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only status 200 counts as success. It shows a toast and closes the
                            // screen, and every other code goes to result.handleError.
                            if (result.statusCode == 200) {
                                CommonUtils.showToast(activity, "保存成功！",Toast.LENGTH_SHORT);
                                activity.finish();
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            }, name, address, invoice, phone, fax);
            modifyTask.start();
        }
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
     * Starts at most one shop-info query at a time. Its callback clears queryTask first, then
     * updates the views on the UI thread.
     */
    private void queryShopInfo() {
        if (queryTask == null) {
            queryTask = new QueryShopInfoTask(activity, new QueryShopInfoTask.QueryShopInfoListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, final ResponseQueryShopInfo response) {
                    queryTask = null;
                    final Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result.statusCode == 200) {
                                // expire_dt is multiplied by 1000 to turn seconds into
                                // milliseconds for DateUtils, so 86400 becomes 86400000.
                                // Html.fromHtml turns the font tags into styled spans, with the
                                // status value in its own color.
                                hintView.setText(Html.fromHtml
                                        (
                                    String.format
                                    (
                                        "<font color=\"#666666\">运行天数：%s 天<br/>到期时间：%s<br/>运行状态：</font><font color=\"#44a110\">%s</font>",
                                        response.getShop_info().getRun_days(),
                                        DateUtils.formatDateMinute(1000L*response.getShop_info().getExpire_dt()),
                                        response.getShop_info().getStat()
                                    )
                                )
                                );
                                // The server values overwrite whatever the user has typed in the
                                // five fields. addr fills the address field and tel fills the
                                // phone field.
                                nameEdit.setText(response.getShop_info().getName());
                                addressEdit.setText(response.getShop_info().getAddr());
                                faxEdit.setText(response.getShop_info().getFax());
                                invoiceEdit.setText(response.getShop_info().getInvoice());
                                phoneEdit.setText(response.getShop_info().getTel());
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            });
            queryTask.start();
        }
    }
}
