/*
 * Shows a form for entering a new income or expense ticket, or for viewing and deleting a saved
 * one. onAttach unpacks the ticket from parcel bytes in the launching intent. onCreateView builds
 * and fills the views. onShow fetches pay types; a successful fetch may pick a default and then
 * sends a local broadcast. Submit validates the form and posts to an add-revenue or add-expense
 * endpoint, and delete posts the ticket id; each closes the activity on HTTP 200. PayTypeDialog
 * reads the shared payTypes list, and when that list is empty it waits for the broadcast.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.ui.activity.PayTypeAdapter;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.dialog.DeleteConfirmDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.ZeroAutoCompleteTextView;
import com.taltafen.mini.model.PayTypeBean;
import com.taltafen.mini.model.PayTypeListBean;
import com.taltafen.mini.model.TicketCategoryListInfo;
import com.taltafen.mini.model.TicketInfo;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.JsonHelper;
import com.taltafen.mini.util.http.Call;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as its own click listener for the submit button and the pay type view, and onClick tells
 * them apart by view id.
 */
public class EditTicketFragment extends BaseFragment implements
        View.OnClickListener {

    private static final String TAG = EditTicketFragment.class.getSimpleName();

    /**
     * Application context captured in onAttach and used for toasts, the adapters and
     * LocalBroadcastManager.
     */
    private Context context;
    /**
     * Host activity, used wherever a window is needed: dialogs, finish, transitions, setResult and
     * result.handleError.
     */
    private Activity activity;

    /**
     * 类型
     */
    private RadioGroup typeGroup;

    /**
     * 收支类型
     */
    private ZeroAutoCompleteTextView categoryInput;

    /**
     * 付款方式
     */
    private TextView payTypeView;

    /**
     * 金额
     */
    private EditText amountInput;

    /**
     * 说明
     */
    private EditText descriptionInput;

    /**
     * 是否可以修改支付方式
     */
    private boolean payTypeLocked;

    /**
     * Set only by selectPayType; submit needs it non-null to send inter_id and raw_id, not just
     * the pay type name.
     */
    private PayTypeBean selectedPayType;

    /**
     * Current ticket state. onAttach fills it from the intent, then the type radios, the category
     * dropdown, pay type selection and submit update it. Throughout this class an id of 0 marks a
     * new, unsaved ticket.
     */
    private TicketInfo ticketInfo = new TicketInfo();

    /**
     * Filled by loadPayTypes and read by PayTypeDialog; it is cleared and refilled in place on
     * each successful load.
     */
    private ArrayList<PayTypeBean> payTypes = new ArrayList<PayTypeBean>();

    /**
     * Created in setupCategoryInput. The type radio listener calls onModeChanged on it, so it must
     * exist before any radio gets checked.
     */
    private CategoryAdapter categoryAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
        Intent intent = activity.getIntent();
        if (intent != null) {
            String no_name = intent.getStringExtra("no_name");
            // True only when the no_name extra equals StatisticsFragment's simple name. onClick
            // opens the pay type dialog only when this is true, and otherwise shows a toast.
            payTypeLocked = StatisticsFragment.class.getSimpleName().equals(no_name);
            byte[] extraData = intent.getByteArrayExtra("extra_data");
            if (extraData != null) {
                // The extra holds marshalled Parcel bytes. After unmarshall the read position sits
                // at the end, so it is reset to 0 before readFromParcel, and the Parcel is
                // recycled afterwards. Without the extra, ticketInfo keeps its freshly constructed
                // state.
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(extraData, 0, extraData.length);
                parcel.setDataPosition(0);
                ticketInfo.readFromParcel(parcel);
                parcel.recycle();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_ticket, container,
                false);
        initViews(root);
        // viewCreated and visible come from BaseFragment. If the fragment was already marked
        // visible before its view existed, onShow is replayed here so pay types still load.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return root;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Skips the fetch when onShow arrives before onCreateView, because payTypeView would not
        // be set yet. Every later show fetches the list again.
        if (viewCreated) {
            loadPayTypes();
        }
    }

    private void initViews(View view) {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Activity a = getActivity();
                if (a != null) {
                    a.finish();
                    a.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });
        // The delete action is added only for a saved ticket, one with a nonzero id.
        if (ticketInfo.getId() != 0) {
            actionBar.addRightTextItem("\u5220\u9664", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity,
                            "\u5220\u9664\u6536\u652f\u662f\u4e0d\u53ef\u6062\u590d\u7684\uff0c\u786e\u5b9a\u5220\u9664\uff1f");
                    dialog.getRightButton().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            deleteTicket(ticketInfo.getId());
                            dialog.dismiss();
                        }
                    });
                    // The confirmation dialog is not shown while the activity is finishing.
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                }
            });
        }

        categoryInput = (ZeroAutoCompleteTextView) view.findViewById(R.id.category_name);
        // Must run before the radio listener below can fire, because that listener calls
        // categoryAdapter.
        setupCategoryInput();

        payTypeView = (TextView) view.findViewById(R.id.pay_type);
        amountInput = (EditText) view.findViewById(R.id.amount);
        typeGroup = (RadioGroup) view.findViewById(R.id.type);
        descriptionInput = (EditText) view.findViewById(R.id.description);

        payTypeView.setOnClickListener(this);
        Button submitButton = (Button) view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        // A new ticket defaults to the revenue mode, so fillFields checks the income radio.
        if (ticketInfo.getId() == 0) {
            ticketInfo.setCategory(getString(R.string.revenue));
        }
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id leaves mode empty and the ticket's category unchanged, but
                // the adapter is still told about the empty mode.
                String mode = "";
                switch (checkedId) {
                    case R.id.rb_in:
                        mode = getString(R.string.revenue);
                        ticketInfo.setCategory(mode);
                        break;
                    case R.id.rb_out:
                        mode = getString(R.string.expend);
                        ticketInfo.setCategory(mode);
                        break;
                }
                categoryAdapter.onModeChanged(mode);
            }
        });
        // Runs after the radio listener is attached, so the check() call in fillFields fires that
        // listener and switches categoryAdapter to the ticket's mode.
        fillFields();
        if (ticketInfo.getId() == 0) {
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setText("\u786e\u5b9a\u5f55\u5165");
        } else {
            // A saved ticket is read-only on this screen. The submit button is hidden, the radios
            // are disabled, and the text fields and pay type view cannot be edited, which leaves
            // only deletion.
            submitButton.setVisibility(View.GONE);
            int count = typeGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = typeGroup.getChildAt(i);
                child.setEnabled(false);
            }
            categoryInput.setFocusable(false);
            payTypeView.setEnabled(false);
            amountInput.setFocusable(false);
            descriptionInput.setFocusableInTouchMode(false);
        }
    }

    private void setupCategoryInput() {
        categoryAdapter = new CategoryAdapter(context);
        categoryInput.setAdapter(categoryAdapter);
        categoryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Picking a suggestion copies its name into both the input and the ticket. Submit
                // rereads the input text anyway, so a typed name is accepted as well.
                TicketCategoryListInfo.Category category = categoryAdapter.getCategory(position);
                if (category != null) {
                    categoryInput.setText(category.getName());
                    ticketInfo.setCategory_name(category.getName());
                }
            }
        });
        categoryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The dropdown opens on focus and on click, so suggestions appear before anything
                // is typed.
                if (hasFocus) {
                    categoryInput.showDropDown();
                }
            }
        });
        categoryInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!categoryInput.isPopupShowing()) {
                    categoryInput.showDropDown();
                }
            }
        });
    }

    private void fillFields() {
        // Type
        String mode = ticketInfo.getCategory();
        // A category other than the revenue or expense string leaves both radios unchecked by this
        // method.
        if (getString(R.string.revenue).equals(mode)) {
            typeGroup.check(R.id.rb_in);
        } else if (getString(R.string.expend).equals(mode)) {
            typeGroup.check(R.id.rb_out);
        }
        categoryInput.setText(ticketInfo.getCategory_name());
        payTypeView.setText(ticketInfo.getPay_type());
        // The stored price is shown through CommonUtils.formatMoney rather than as a raw double.
        amountInput.setText(CommonUtils.formatMoney(ticketInfo.getPrice()));
        descriptionInput.setText(ticketInfo.getDesc());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.btn_submit:
                    // The checks run in order and stop at the first failure with a toast: mode,
                    // category name, a parseable amount, an amount above zero, then a pay type
                    // name.
                    if (TextUtils.isEmpty(ticketInfo.getCategory())) {
                        CommonUtils.showToast(context, "\u8bf7\u9009\u62e9\u6536\u5165\u6216\u652f\u51fa");
                        break;
                    }
                    String category_name = categoryInput.getText().toString();
                    if (TextUtils.isEmpty(category_name)) {
                        CommonUtils.showToast(context, "\u6536\u652f\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a");
                        break;
                    }
                    ticketInfo.setCategory_name(category_name);
                    double amount = 0;
                    try {
                        // Any exception from parsing ends the submit. Input that parses to 0 or
                        // less passes this step but fails the next check.
                        amount = CommonUtils.parseNumber(amountInput.getText().toString());
                    } catch (Exception e) {
                        CommonUtils.showToast(context, "\u8bf7\u586b\u5199\u6b63\u786e\u7684\u91d1\u989d\uff01");
                        break;
                    }
                    if (amount <= 0) {
                        CommonUtils.showToast(context, "\u91d1\u989d\u4e0d\u80fd\u5c0f\u4e8e0\uff01");
                        break;
                    }
                    if (TextUtils.isEmpty(ticketInfo.getPay_type())) {
                        CommonUtils.showToast(context, "\u4ed8\u6b3e\u65b9\u5f0f\u4e0d\u80fd\u4e3a\u7a7a");
                        break;
                    }
                    // The trimmed description and the parsed amount are written into ticketInfo
                    // before the request is built.
                    String description = descriptionInput.getText().toString().trim();
                    ticketInfo.setDesc(description);
                    ticketInfo.setPrice(amount);
                    // Only a new ticket with a selected PayTypeBean is posted. A ticket that has a
                    // pay type name but no selected bean only logs its id.
                    if (ticketInfo.getId() == 0 && selectedPayType != null) {
                        submitTicket(ticketInfo.getCategory(), ticketInfo.getCategory_name(),
                                selectedPayType.getInter_id(), selectedPayType.getRaw_id(), amount,
                                description);
                    } else {
                        Log.d("ticket", "mTicketInfo id:" + ticketInfo.getId());
                    }
                    break;

                case R.id.pay_type:
                    // When true the selection dialog opens; when false a toast is shown instead.
                    if (payTypeLocked) {
                        PayTypeDialog dialog = new PayTypeDialog(activity);
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    } else {
                        CommonUtils.showToast(context, "\u652f\u4ed8\u65b9\u5f0f\u4e0d\u53ef\u4fee\u6539 ");
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches pay types with no parameters. On a successful result it replaces payTypes, selects
     * the first entry when the ticket has no pay type yet, and broadcasts action_paytype_loaded
     * for any waiting PayTypeDialog. onFailure does nothing; an unsuccessful result goes to
     * handleError.
     */
    private void loadPayTypes() {
        Call call = HttpManager.getInstance().newCall(
                HttpManager.buildUrl(
                        ApiConfig.financePath,
                        ApiConfig.queryVoucherPayTypePath), (ArrayList<NameValuePair>) null);
        call.enqueue(new StringCallback() {

            @Override
            protected void onFailure(Call call, Exception e) {
            }

            @Override
            protected void onResponse(Call call, Result result) {
                if (result.isSuccess()) {
                    // result.summary is parsed as a PayTypeListBean with the shared Gson instance.
                    PayTypeListBean payTypeListBean = JsonHelper.getGson()
                            .fromJson(result.summary, PayTypeListBean.class);
                    List<PayTypeBean> list = payTypeListBean.getPay_type_list();
                    payTypes.clear();
                    payTypes.addAll(list);
                    // The first entry is chosen only when the ticket has no pay type yet. An empty
                    // list selects nothing but still sends the broadcast.
                    if (payTypes.size() > 0 && TextUtils.isEmpty(ticketInfo.getPay_type())) {
                        PayTypeBean payType = payTypes.get(0);
                        if (payType != null) {
                            selectPayType(payType);
                        }
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("action_paytype_loaded"));
                } else {
                    result.handleError(activity);
                }
            }

            @Override
            protected boolean shouldNotify(Call call) {
                return false;
            }
        });

    }

    /**
     * Keeps the bean for its ids and copies its name into the ticket and the pay type view.
     * Submit's pay type check reads that name from the ticket.
     */
    private void selectPayType(PayTypeBean payType) {
        selectedPayType = payType;
        ticketInfo.setPay_type(payType.getName());
        payTypeView.setText(payType.getName());
    }

    private void submitTicket(String type, String category_name, long pay_type_id,
            long pay_type_raw_id,
            double amount, String remark) {
        // A tap caught by isDoubleClick is dropped before any request is built.
        if (CommonUtils.isDoubleClick()) {
            return;
        }
        // The pay type is checked again by id here: an inter_id of 0 or less is rejected even
        // though the name check in onClick passed.
        if (TextUtils.isEmpty(category_name) || pay_type_id <= 0 || amount <= 0) {
            CommonUtils.showToast(InitApp.getAppContext(), "\u8bf7\u586b\u5199\u5b8c\u6574");
            return;
        }
        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("category_name", category_name));
        nvps.add(new BasicNameValuePair("pay_type_id", pay_type_id + ""));
        nvps.add(new BasicNameValuePair("pay_type_raw_id", pay_type_raw_id + ""));
        // Double string concatenation decides the text sent: 12.5 is sent as "12.5" and 10 as
        // "10.0".
        nvps.add(new BasicNameValuePair("price", amount + ""));
        nvps.add(new BasicNameValuePair("desc", remark));
        // The URL is baseUrl + financePath + apiPath, followed by the add-revenue or add-expense
        // path chosen by comparing type with the revenue and expense strings. A type matching
        // neither gets no suffix.
        String queryString = StorageConfig.baseUrl + ApiConfig.financePath
                + ApiConfig.apiPath;
        if (getString(R.string.revenue).equals(type)) {
            queryString += ApiConfig.addRevenueVoucherPath;
        } else if (getString(R.string.expend).equals(type)) {
            queryString += ApiConfig.addExpendVoucherPath;
        }
        Call call = HttpManager.getInstance().newCall(queryString, nvps);

        call.enqueue(new StringCallback() {

            @Override
            protected void onFailure(Call call, Exception e) {
                // The network error toast is skipped once the activity is gone or finishing.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                CommonUtils.showToast(context, "网络错误!");
            }

            @Override
            protected void onResponse(Call call, Result result) {
                // Success here is HTTP status 200 alone, whereas loadPayTypes uses isSuccess. On
                // success the activity closes with a slide-out transition.
                if (result.statusCode == 200) {

                    CommonUtils.showToast(context, "\u5f55\u5165\u6210\u529f");
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                } else {
                    result.handleError(activity);
                }
            }

            @Override
            protected boolean shouldNotify(Call call) {
                return false;
            }
        });
    }

    private void deleteTicket(long ticketId) {
        // An id of 0 or less sends nothing; the delete action exists only for nonzero ids anyway.
        if (ticketId > 0) {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", ticketId + ""));
            String url = StorageConfig.baseUrl + ApiConfig.financePath + ApiConfig.apiPath
                    + ApiConfig.deleteVoucherPath;
            Call call = HttpManager.getInstance().newCall(url, params);
            call.enqueue(new StringCallback() {

                @Override
                protected void onFailure(Call call, Exception e) {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    CommonUtils.showToast(context, "网络错误!");
                }

                @Override
                protected void onResponse(Call call, Result result) {
                    if (result.statusCode == 200) {
                        CommonUtils.showToast(context, "\u5220\u9664\u6210\u529f");
                        // RESULT_OK is set before finish, so the launching screen receives it.
                        // Here the transition is set before finish, the reverse of the submit
                        // path.
                        activity.setResult(Activity.RESULT_OK);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        activity.finish();
                    } else {
                        result.handleError(activity);
                    }
                }

                @Override
                protected boolean shouldNotify(Call call) {
                    return false;
                }
            });
        }
    }

    /**
     * Modal list for choosing a pay type. When payTypes is already filled it is used directly.
     * Otherwise loadPayTypes is started and a local receiver fills the adapter when
     * action_paytype_loaded arrives, and that receiver is unregistered on dismiss.
     */
    private class PayTypeDialog extends Dialog implements DialogInterface.OnKeyListener {

        private ListView payTypeList;

        private PayTypeAdapter adapter;

        private BroadcastReceiver payTypeReceiver;

        public PayTypeDialog(Context context) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_pay_type_list);
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            setOnKeyListener(this);

            // The adapter gets the fragment's application context, while the dialog itself uses
            // the context passed to the constructor.
            adapter = new PayTypeAdapter(EditTicketFragment.this.context);
            if (payTypes != null && payTypes.size() > 0) {
                adapter.setPayTypes(payTypes);
                adapter.notifyDataSetChanged();
            } else {
                loadPayTypes();

                payTypeReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The broadcast is sent even for an empty list; the adapter then stays
                        // empty and the empty view remains visible.
                        if (payTypes != null && payTypes.size() > 0) {
                            adapter.setPayTypes(payTypes);
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                LocalBroadcastManager.getInstance(EditTicketFragment.this.context).registerReceiver(
                        payTypeReceiver,
                        new IntentFilter("action_paytype_loaded"));

                // This dismiss listener is set only in the branch that registered the receiver, so
                // unregistering is paired with registering.
                setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LocalBroadcastManager.getInstance(EditTicketFragment.this.context)
                                .unregisterReceiver(payTypeReceiver);
                    }
                });
            }
            payTypeList = (ListView) findViewById(R.id.pay_type_list);
            payTypeList.setAdapter(adapter);
            View emptyView = findViewById(R.id.list_empty_view);
            // The empty view is shown while the adapter has no rows, for example while the fetch
            // is still pending.
            payTypeList.setEmptyView(emptyView);

            payTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // A tap replaces any default chosen by loadPayTypes with the tapped entry, and
                    // the dialog always closes, even if the row has no bean.
                    PayTypeBean payType = adapter.getPayTypeAt(position);
                    if (payType != null) {
                        selectPayType(payType);
                    }
                    dismiss();
                }
            });

            View rightButton = findViewById(R.id.btn_right);
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Every event that is not ACTION_UP is reported as handled, including the back key's
            // ACTION_DOWN. On ACTION_UP only the back key is handled, by dismissing the dialog.
            boolean handled = true;
            int action = event.getAction();
            if (action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                } else {
                    handled = false;
                }
            }
            return handled;
        }
    }
}
