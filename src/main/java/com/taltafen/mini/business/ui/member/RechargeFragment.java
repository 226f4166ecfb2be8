/*
 * Lets a member buy a number of uses of a service project. The user picks a project from
 * suggestions, enters a count and a total price, chooses a pay type and an expiry date and time,
 * and submits the order to the server. onAttach decodes the member data from a marshalled Parcel
 * in the host activity's intent and sets the expiry ten years ahead. onCreateView builds the form,
 * and onShow loads pay types and the project catalogue once the view exists. The count and price
 * fields are tied together through unitPrice, and submitting validates the form into a
 * RechargeOrder before RechargeProjectTask sends it and closes the activity on success.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.StatusMessages;
import com.taltafen.mini.business.a.b.MemberData;
import com.taltafen.mini.business.a.b.PayItem;
import com.taltafen.mini.business.a.b.ProjectItem;
import com.taltafen.mini.business.a.b.RechargeOrder;
import com.taltafen.mini.business.request.ProjectQueryTask;
import com.taltafen.mini.business.request.RechargeProjectTask;
import com.taltafen.mini.business.ui.activity.PayTypeAdapter;
import com.taltafen.mini.business.ui.activity.ServiceItemSuggestAdapter;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.main.ui.widget.ZeroAutoCompleteTextView;
import com.taltafen.mini.model.PayTypeBean;
import com.taltafen.mini.model.PayTypeListBean;
import com.taltafen.mini.response.ResponseRechargeProject;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.JsonHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 充值
 */
public class RechargeFragment extends BaseFragment implements View.OnClickListener,
                                                            DatePickerDialog.OnDateSetListener,
                                                            TimePickerDialog.OnTimeSetListener {

    private final static String TAG = RechargeFragment.class.getSimpleName();

    /**
     * Application context, used for toasts, adapters, resources and the local broadcast manager;
     * work that needs a window goes through the activity field.
     */
    private Context context;
    private Activity activity;

    private ZeroAutoCompleteTextView serviceItemView;
    private EditText countInput;
    private EditText priceInput;
    private TextView payTypeView;
    private TextView expireDateView;
    private TextView expireTimeView;

    /**
     * Expiry as epoch milliseconds; set in onAttach, changed by the date and time pickers, and
     * formatted into the order on submit.
     */
    private long expireMillis;
    /**
     * Per-use price derived from the price field divided by the count. It starts at 0, so editing
     * the count before any price is entered writes the formatted value of 0 into the price field.
     */
    private double unitPrice;

    private LoadingDialog loadingDialog;
    private ServiceItemSuggestAdapter suggestAdapter;

    /**
     * Member data decoded in onAttach; its projects list is handed to the suggestion adapter and
     * refilled by loadProjects, and its cardNum and categoryId feed the requests.
     */
    private MemberData rechargeParams = new MemberData();

    /**
     * Starts as an empty bean, so submit can read ids before any choice is made; submit refuses
     * the order while this bean's name is empty.
     */
    private PayTypeBean selectedPayType = new PayTypeBean();
    /**
     * Filled by loadPayTypes and read by PayTypeDialog; the same list object is cleared and
     * refilled, so the dialog's size checks see the fresh data.
     */
    private ArrayList<PayTypeBean> payTypes = new ArrayList<PayTypeBean>();
    /**
     * Non-null while a submission is in flight; submitRecharge starts a task only when this is
     * null, and the result callback resets it.
     */
    private RechargeProjectTask rechargeTask = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        Intent intent = activity.getIntent();
        if (intent != null) {
            // The extra holds a Parcel flattened to bytes; it is unmarshalled into a fresh Parcel
            // and rewound to position 0 so that readFromParcel starts at the first written field.
            byte[] payload = intent.getByteArrayExtra("extra_data");
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(payload, 0, payload.length);
            parcel.setDataPosition(0);
            rechargeParams.readFromParcel(parcel);
            // The Parcel goes back to the pool here and must not be touched afterwards.
            parcel.recycle();

            //默认的过期时间是10年
            Calendar expire = Calendar.getInstance();
            expire.setTimeInMillis(System.currentTimeMillis());
            // Calendar.add moves a February 29 start to February 28 when the target year has no
            // leap day.
            expire.add(Calendar.YEAR, 10);
            expireMillis = expire.getTimeInMillis();
        }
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
        View view = inflater.inflate(R.layout.fragment_vip_service_recharge, container, false);
        initViews(view);
        // The flag is raised after initViews, so an onShow arriving here finds every widget in
        // place; an onShow that fired before the view existed skipped loading and is replayed now.
        viewCreated = true;
        if (visible)
            onShow();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so a later onShow skips the loads until a new view
        // exists.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            // Both lists are reloaded on every show, not just the first.
            loadPayTypes();
            loadProjects();
        }
    }

    /**
     * Fills the suggested service projects with the catalogue of the member's category.
     */
    private void loadProjects() {
        // The query runs with an empty string and the member's category id. Whatever itemList the
        // callback delivers replaces the shared projects list.
        new ProjectQueryTask(context, new ProjectQueryTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Result result, final ArrayList<ProjectItem> itemList) {
                // The list is changed on the UI thread because the suggestion adapter reads it
                // there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rechargeParams.projects.clear();
                        rechargeParams.projects.addAll(itemList);
                    }
                });
            }
        }, "", rechargeParams.categoryId).start();
    }

    @Override
    public void onHide() {

        super.onHide();
    }

    private void initViews(View view) {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is checked because the fragment may already be detached when the
                // click arrives.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });

        payTypeView = (TextView) view.findViewById(R.id.pay_type);
        serviceItemView = (ZeroAutoCompleteTextView) view.findViewById(R.id.service_item);
        // The adapter gets the projects list that loadProjects later refills.
        suggestAdapter = new ServiceItemSuggestAdapter(context, rechargeParams.projects);
        serviceItemView.setAdapter(suggestAdapter);
        serviceItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion sets its name and puts its sale price into the price field.
                // That write fires the price watcher, which recomputes unitPrice from the current
                // count.
                ProjectItem project = suggestAdapter.getItemAt(position);
                if (project != null) {
                    serviceItemView.setText(project.name);
                    priceInput.setText(CommonUtils.formatMoney(project.salePrice));
                }
            }
        });
        serviceItemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The text is set to itself plus a space, refreshFilter is called, and the
                    // original text is put back, so two text changes surround the refresh and the
                    // field ends unchanged.
                    String inputText = serviceItemView.getText().toString();
                    serviceItemView.setText(inputText + " ");
                    serviceItemView.refreshFilter();
                    serviceItemView.setText(inputText);
                }
            }
        });

        // Both formats use the default locale and time zone; the form shows dates as yyyy-MM-dd
        // while the order sends yyyy/MM/dd.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        expireDateView = (TextView) view.findViewById(R.id.expire_date);
        expireDateView.setOnClickListener(this);
        expireTimeView = (TextView) view.findViewById(R.id.expire_time);
        expireTimeView.setOnClickListener(this);
        expireDateView.setText(dateFormat.format(expireMillis));
        expireTimeView.setText(timeFormat.format(expireMillis));

        countInput = (EditText) view.findViewById(R.id.count);
        countInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //总价=单价*数量
                double count = 0F;
                try {
                    count = Double.valueOf(countInput.getText().toString());
                } catch (Exception e) {
                }

                priceInput.setText(CommonUtils.formatMoney(count * unitPrice));
            }
        });

        priceInput = (EditText) view.findViewById(R.id.price);
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //单价=总价/数量
                double count = 0F;
                try {
                    count = Double.valueOf(countInput.getText().toString());
                } catch (Exception e) {
                }

                // unitPrice changes only when the count parses to non-zero and the price parses;
                // otherwise the previous value is kept. For example, price 100 and count 3 give
                // roundTwo(100 / 3).
                if (count != 0F) {
                    double price = 0F;
                    try {
                        price = CommonUtils.parseNumber(priceInput.getText().toString());
                    } catch (Exception e) {
                        return;
                    }
                    unitPrice = CommonUtils.roundTwo(price / count);
                }
            }
        });

        View payTypeContainer = view.findViewById(R.id.pay_type_container);
        payTypeContainer.setOnClickListener(this);
        View submitBtn = view.findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(this);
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
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.btn_submit:
                    //提交充值请求到服务器
                    RechargeOrder rechargeOrder = new RechargeOrder();
                    // The ids may still come from the empty starting bean; the name check further
                    // down stops the order in that case.
                    rechargeOrder.payInterId = selectedPayType.getInter_id();
                    rechargeOrder.payRawId = selectedPayType.getRaw_id();
                    try {
                        // Count must parse as an integer from 1 to 500; a decimal such as "2.5"
                        // fails Integer.valueOf and shows the format toast. Each failed check
                        // shows a toast and breaks out of the switch, so nothing is sent.
                        rechargeOrder.count = Integer.valueOf(countInput.getText().toString());
                    } catch (Exception e) {
                        CommonUtils.showToast(context, "购买次数填写错误！");
                        break;
                    }
                    if (rechargeOrder.count < 1) {
                        CommonUtils.showToast(context, "购买次数不能小于1！");
                        break;
                    }
                    if (rechargeOrder.count > 500) {
                        CommonUtils.showToast(context, "单次购买服务项目次数大小应在 1~500 之间！");
                        break;
                    }
                    try {
                        rechargeOrder.amount = CommonUtils.parseNumber(priceInput.getText().toString());
                    } catch (Exception e) {
                        CommonUtils.showToast(context, "消耗金额填写错误！");
                        break;
                    }
                    // The project name is free text and does not have to match a suggestion.
                    rechargeOrder.projectName = serviceItemView.getText().toString();
                    if (TextUtils.isEmpty(rechargeOrder.projectName)) {
                        CommonUtils.showToast(context, "服务项目不能为空！");
                        break;
                    }
                    if (TextUtils.isEmpty(selectedPayType.getName())) {
                        CommonUtils.showToast(context, "付款方式不能为空！");
                        break;
                    }
                    // Only the date part of expireMillis goes into the order.
                    rechargeOrder.expireDate = new SimpleDateFormat("yyyy/MM/dd").format(expireMillis);

                    // A new cancelable loading dialog is made for each submit; the result callback
                    // dismisses it.
                    loadingDialog = new LoadingDialog(activity);
                    loadingDialog.setCancelable(true);
                    CommonUtils.showDialog(loadingDialog);

                    submitRecharge(rechargeOrder);
                    break;
                case R.id.pay_type_container:
                    // A new dialog is built on each click and shown only while the activity is not
                    // finishing.
                    PayTypeDialog dialog = new PayTypeDialog(activity);
                    if (!activity.isFinishing())
                        dialog.show();
                    break;
                case R.id.expire_date: {
                    // The picker opens at the current expiry; Calendar.MONTH is zero-based and is
                    // passed to the picker and received back in onDateSet unchanged.
                    Calendar expireDate = Calendar.getInstance();
                    expireDate.setTimeInMillis(expireMillis);
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(RechargeFragment.this,
                            expireDate.get(Calendar.YEAR),
                            expireDate.get(Calendar.MONTH),
                            expireDate.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.setAccentColor(context.getResources().getColor(R.color.qx_title_background));
                    datePickerDialog.show(activity.getFragmentManager(), "DatePicker");
                    break;
                }
                case R.id.expire_time: {
                    Calendar expireTime = Calendar.getInstance();
                    expireTime.setTimeInMillis(expireMillis);
                    // The picker opens at the current expiry hour and minute in 24-hour mode.
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(RechargeFragment.this,
                            expireTime.get(Calendar.HOUR_OF_DAY),
                            expireTime.get(Calendar.MINUTE),
                            true);
                    timePickerDialog.setAccentColor(context.getResources().getColor(R.color.qx_title_background));
                    timePickerDialog.show(activity.getFragmentManager(), "TimePicker");
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day are replaced, so a previously chosen time survives; for
        // example, an expiry at 18:30 moved to another day keeps 18:30.
        Calendar expireDate = Calendar.getInstance();
        expireDate.setTimeInMillis(expireMillis);
        expireDate.set(Calendar.YEAR, year);
        expireDate.set(Calendar.MONTH, monthOfYear);
        expireDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        expireMillis = expireDate.getTimeInMillis();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        expireDateView.setText(format.format(expireMillis));
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Hour and minute are replaced; seconds and milliseconds of the old instant are kept, and
        // the picker's second argument is not applied.
        Calendar expireTime = Calendar.getInstance();
        expireTime.setTimeInMillis(expireMillis);
        expireTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        expireTime.set(Calendar.MINUTE, minute);

        expireMillis = expireTime.getTimeInMillis();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        expireTimeView.setText(format.format(expireMillis));
    }

    /**
     * Lists the fragment's pay types. When none are loaded yet, it starts loadPayTypes and waits
     * for the local "action_paytype_loaded" broadcast to fill its adapter, unregistering that
     * receiver on dismiss.
     */
    private class PayTypeDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

        private PayTypeAdapter payTypeAdapter;
        private ListView payTypeList;
        private ArrayList<PayItem> items = new ArrayList<PayItem>();
        final Handler uiHandler = new Handler();
        private BroadcastReceiver refreshReceiver;

        public PayTypeDialog(Context context) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_pay_type_list);
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            // Key events go through onKey, where releasing Back dismisses the dialog.
            setOnKeyListener(this);

            payTypeAdapter = new PayTypeAdapter(RechargeFragment.this.context);
            if (payTypes != null && payTypes.size() > 0) {
                payTypeAdapter.setPayTypes(payTypes);
            } else {
                loadPayTypes();

                refreshReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The list is checked again on arrival, because the broadcast is sent even
                        // when the server returned no pay types.
                        if (payTypes != null && payTypes.size() > 0) {
                            payTypeAdapter.setPayTypes(payTypes);
                            payTypeAdapter.notifyDataSetChanged();
                        }
                    }
                };
                LocalBroadcastManager.getInstance(RechargeFragment.this.context).registerReceiver(
                        refreshReceiver, new IntentFilter("action_paytype_loaded"));

                // Unregistering happens only in this branch, the one that registered the receiver.
                setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LocalBroadcastManager.getInstance(RechargeFragment.this.context).unregisterReceiver(refreshReceiver);
                    }
                });
            }

            payTypeList = (ListView) findViewById(R.id.pay_type_list);
            payTypeList.setAdapter(payTypeAdapter);
            View emptyView = findViewById(R.id.list_empty_view);
            payTypeList.setEmptyView(emptyView);
            payTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PayTypeBean payType = payTypeAdapter.getPayTypeAt(position);
                    // getPayTypeAt may return null; the dialog closes either way, keeping the
                    // previous selection in that case.
                    if (payType != null)
                        selectPayType(payType);

                    dismiss();
                }
            });

            View btnClose = findViewById(R.id.btn_right);
            btnClose.setOnClickListener(this);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Every key-down event is consumed, including Back. On key-up, Back dismisses and is
            // consumed, while any other key returns false and passes on.
            boolean result = true;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        break;
                    default:
                        result = false;
                        break;
                }
            }
            return result;
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.btn_right:
                        dismiss();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void loadPayTypes() {
        // On success, the JSON in result.summary is parsed into PayTypeListBean and its list
        // replaces payTypes in place. A failed status shows its message as a toast, and a null
        // result is ignored.
        CardRepository.fetchCards(new BaseAsyncTask<Result>() {
            @Override
            public void onProgressUpdate(Object value) {
                super.onProgressUpdate(value);
            }

            @Override
            public void onPostExecute(Result... results) {
                Result result = results[0];
                if (result != null) {
                    if (result.isSuccess()) {
                        String content = result.summary;
                        PayTypeListBean listBean = JsonHelper.getGson().fromJson(content, PayTypeListBean.class);
                        List<PayTypeBean> items = listBean.getPay_type_list();
                        payTypes.clear();
                        payTypes.addAll(items);

                        // The first pay type is preselected only while the label is still empty,
                        // so a choice the user made survives the reload on the next onShow.
                        if (payTypes.size() > 0) {
                            PayTypeBean payType = payTypes.get(0);
                            if (payType != null && TextUtils.isEmpty(payTypeView.getText().toString()))
                                selectPayType(payType);
                        }
                        // Sent after payTypes is refilled, so an open PayTypeDialog can refresh
                        // from the new list.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("action_paytype_loaded"));
                    } else {
                        CommonUtils.showToast(context, StatusMessages.getStatusMessage(context, result.statusCode));
                    }
                }
            }
        });
    }

    private void selectPayType(PayTypeBean payType) {
        selectedPayType = payType;
        payTypeView.setText(payType.getName());
    }

    private void submitRecharge(RechargeOrder order) {
        // While one request is pending, further submits start no new task.
        if (rechargeTask == null) {
            rechargeTask = new RechargeProjectTask(getActivity(), new RechargeProjectTask.RechargeProjectCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final Result result, ResponseRechargeProject response) {
                    // Cleared first so the user can submit again after a failure.
                    rechargeTask = null;

                    // The result may arrive after the fragment is detached or the activity is
                    // closing; then nothing is shown.
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.dismissDialog(loadingDialog);
                                // Only status code 200 counts as success; the activity then
                                // returns RESULT_OK to its caller and closes with the slide-out
                                // animation.
                                if (result.statusCode == 200) {
                                    CommonUtils.showToast(context, "购买成功!");
                                    RechargeFragment.this.activity.setResult(Activity.RESULT_OK);
                                    RechargeFragment.this.activity.finish();
                                    RechargeFragment.this.activity.overridePendingTransition(
                                            R.anim.in_from_left, R.anim.out_to_right);
                                } else {
                                    result.handleError(RechargeFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, rechargeParams.cardNum, order.projectName, String.valueOf(order.count), String.valueOf(order.amount),
                    String.valueOf(order.payInterId), order.payRawId + "", order.expireDate);
            // count and amount go to the server as their String.valueOf forms, so a double amount
            // of 37.5 is sent as "37.5".
            rechargeTask.start();
        }
    }
}
