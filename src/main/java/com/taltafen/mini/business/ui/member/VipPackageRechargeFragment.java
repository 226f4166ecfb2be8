/*
 * Records a package purchase for a member. The member arrives as parcel bytes on the activity
 * intent, and the user picks a package, a pay type and an expiry date and time, may edit the
 * price, and then submits a PayOrder. Package and pay-type lists load through async tasks whose
 * results are posted to the UI thread and announced by local broadcasts, which refresh any picker
 * dialog waiting on them. The selection lives in selectedPackage, payType, priceEdit and
 * expireMillis, which onClick reads when building the order. A package editor activity can be
 * launched, and the package it returns is selected and triggers a reload.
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
import android.text.TextUtils;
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
import com.taltafen.mini.business.a.b.PackageBean;
import com.taltafen.mini.business.a.b.PayOrder;
import com.taltafen.mini.business.request.PackageListTask;
import com.taltafen.mini.business.request.RechargePackageTask;
import com.taltafen.mini.business.ui.activity.PayTypeAdapter;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.dialog.BaseDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.model.ItemsList;
import com.taltafen.mini.model.PayTypeBean;
import com.taltafen.mini.model.PayTypeListBean;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VipPackageRechargeFragment extends BaseFragment implements
        View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    
    @SuppressWarnings("unused")
    private static final String TAG = VipPackageRechargeFragment.class.getSimpleName();
    
    /**
     * Application context, used for toasts, adapters and the local broadcast manager. Dialogs are
     * built on the activity held in the next field instead.
     */
    private Context context;
    private Activity activity;
    
    /**
     * Member being served. It is filled from the activity intent in onAttach, copied into the
     * editor intent, and supplies the card number of the PayOrder.
     */
    private MemberData order = new MemberData();
    
    /**
     * Chosen pay type. It starts as an empty bean, which the empty-name check in onClick rejects
     * until setPayType runs.
     */
    private PayTypeBean payType = new PayTypeBean();
    /**
     * Pay types from the last successful load. The list is cleared and refilled in place rather
     * than replaced.
     */
    private ArrayList<PayTypeBean> payTypes = new ArrayList<PayTypeBean>();
    
    /**
     * Starts as an empty bean, so submit is refused by the empty-name check until setPackage runs.
     */
    private PackageBean selectedPackage = new PackageBean();
    /**
     * Shared package list. loadPackages refills this same object, and PackageListDialog hands it
     * to its adapter.
     */
    private ArrayList<PackageBean> packages = new ArrayList<PackageBean>();
    
    private TextView payTypeView;
    
    private TextView packageNameView;
    private TextView expireDateView;
    private TextView expireTimeView;
    private TextView packageDescriptionView;
    private TextView totalPriceView;
    private EditText priceEdit;
    
    /**
     * Expiry in epoch milliseconds. The date picker changes only its date fields and the time
     * picker only its hour and minute.
     */
    private long expireMillis;
    
    private PackageListDialog packageListDialog;
    /**
     * Non-null while a package load is running. loadPackages starts nothing new until onResult
     * sets it back to null.
     */
    private PackageListTask packageTask = null;
    
    private LoadingDialog submitDialog;
    /**
     * Non-null while a purchase request runs, so another submit tap sends nothing until the first
     * result arrives.
     */
    private RechargePackageTask payTask;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        this.activity = activity;
        this.context = activity.getApplicationContext();
        
        // Extract data from incoming activity intent.
        Intent intent = activity.getIntent();
        if (intent != null) {
            byte[] data = intent.getByteArrayExtra("extra_data");
            Parcel parcel = Parcel.obtain();
            // unmarshall leaves the read position at the end of the data, so it is rewound to 0
            // before readFromParcel reads the member.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            order.readFromParcel(parcel);
            // The parcel came from Parcel.obtain, so it is recycled once the member has been read.
            parcel.recycle();
            
            // The default expiry is ten years after attach time and keeps the current hour and
            // minute. The pickers start from this value.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.YEAR, 10);
            expireMillis = calendar.getTimeInMillis();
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
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_vip_package_recharge, container, false);
        
        bindViews(view);
        
        // onShow can arrive before the view exists. Marking the view ready and replaying onShow
        // when visible is set makes the pay types load and the package list open once the
        // views are bound.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        // Cleared so that an onShow arriving after the views are gone does not load into unbound
        // views.
        viewCreated = false;
        super.onDestroyView();
    }
    
    @Override
    public void onShow() {
        super.onShow();
        
        // Each show reloads the pay types and opens a new package list dialog.
        if (viewCreated) {
            loadPayTypes();
            showPackageListDialog();
        }
        
    }
    
    @Override
    public void onHide() {
        super.onHide();
    }
    
    private void bindViews(View view) {
        
        // title bar
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        // The back arrow finishes the host activity with a slide-out animation. getActivity is
        // checked because the fragment may be detached by the time the click runs.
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
        // The right-hand action opens the package editor.
        actionBar.addRightTextItem("新建套餐", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPackageEditor();
            }
        });
        
        payTypeView = (TextView) view.findViewById(R.id.pay_type);
        
        packageNameView = (TextView) view.findViewById(R.id.package_name);
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        
        expireDateView = (TextView) view.findViewById(R.id.expire_date);
        expireDateView.setOnClickListener(this);
        expireTimeView = (TextView) view.findViewById(R.id.expire_time);
        expireTimeView.setOnClickListener(this);
        // Shows the default expiry computed in onAttach. If the intent was null, expireMillis is
        // still 0 and the epoch is shown.
        expireDateView.setText(dateFormat.format(expireMillis));
        expireTimeView.setText(timeFormat.format(expireMillis));
        
        packageDescriptionView = (TextView) view.findViewById(R.id.package_description);
        totalPriceView = (TextView) view.findViewById(R.id.total_price);
        
        priceEdit = (EditText) view.findViewById(R.id.price);
        
        // The package row reopens the package list, and the pay-type row opens a pay-type list.
        view.findViewById(R.id.package_name_container).setOnClickListener(this);
        view.findViewById(R.id.pay_type_container).setOnClickListener(this);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        
    }
    
    private void showPackageListDialog() {
        // A new dialog is built on every call, and it is shown only while the activity is not
        // finishing.
        packageListDialog = new PackageListDialog(activity);
        if (!activity.isFinishing()) {
            packageListDialog.show();
        }
    }
    
    private void openPackageEditor() {
        // Opens NewPackageFragment inside SmartFragmentActivity and passes the member as
        // marshalled parcel bytes under the same extra key that onAttach reads.
        Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", NewPackageFragment.class.getName());
        
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel);
        parcel.setDataPosition(0);
        
        intent.putExtra("extra_data", parcel.marshall());
        parcel.recycle();
        
        // Request code 36 is matched in onActivityResult, where the created package comes back.
        startActivityForResult(intent, 36);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        switch (requestCode) {
            case 36:
                if (resultCode == Activity.RESULT_OK) {
                    
                    // The editor returns the new package as parcel bytes under the same key. The
                    // bytes are rewound before reading, as with the member parcel in onAttach.
                    byte[] data = intent.getByteArrayExtra("extra_data");
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(data, 0, data.length);
                    parcel.setDataPosition(0);
                    PackageBean packageBean = new PackageBean();
                    packageBean.readFromParcel(parcel);
                    parcel.recycle();
                    
                    // Selecting the package at once fills the form. The reload then adds it to the
                    // shared list that the package dialog shows.
                    setPackage(packageBean);
                    loadPackages();
                }
        }
        
    }
    
    @Override
    public void onClick(View view) {
        
        if (view != null) {
            switch (view.getId()) {
                case R.id.btn_submit:
                    
                    // Builds the order from the current selections. Checks run in order (price,
                    // then package, then pay type), and the first failure shows a toast and breaks
                    // out of the switch without submitting.
                    PayOrder payOrder = new PayOrder();
                    
                    payOrder.memberCardNum = order.cardNum;
                    payOrder.payTypeId = payType.getInter_id();
                    payOrder.payTypeRawId = payType.getRaw_id();
                    payOrder.id = selectedPackage.id;
                    
                    try {
                        // The price is read from the editable field, not from
                        // selectedPackage.price, so an amount the user typed overrides the package
                        // price that setPackage prefilled.
                        payOrder.price = CommonUtils.parseNumber(priceEdit.getText().toString());
                    } catch (Exception e) {
                        CommonUtils.showToast(context, "消耗金额填写错误！");
                        break;
                    }
                    
                    if (TextUtils.isEmpty(selectedPackage.name)) {
                        CommonUtils.showToast(context, "服务项目不能为空！");
                        break;
                    }
                    
                    if (TextUtils.isEmpty(payType.getName())) {
                        CommonUtils.showToast(context, "付款方式不能为空！");
                        break;
                    }
                    
                    // Only the date part of expireMillis is sent, as year/month/day. The picked
                    // hour and minute are not in this string.
                    payOrder.expireDate = new SimpleDateFormat("yyyy/MM/dd").format(expireMillis);
                    
                    // The loading dialog stays up until the result in submitOrder dismisses it. It
                    // is cancelable, but nothing here ties cancelling it to the request.
                    submitDialog = new LoadingDialog(activity);
                    submitDialog.setCancelable(true);
                    CommonUtils.showDialog(submitDialog);
                    
                    submitOrder(payOrder);
                    
                    break;
                
                case R.id.expire_date:
                    
                    // The picker opens on the current expiry. Calendar.MONTH is zero-based, and
                    // onDateSet sets the month it gets back unchanged.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(expireMillis);
                    
                    DatePickerDialog datePicker = DatePickerDialog.newInstance(this,
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH));
                    datePicker.setAccentColor(context.getResources().getColor(R.color.qx_title_background));
                    datePicker.show(activity.getFragmentManager(), "DatePicker");
                    break;
                
                case R.id.expire_time:
                    
                    Calendar timeCalendar = Calendar.getInstance();
                    timeCalendar.setTimeInMillis(expireMillis);
                    
                    // Opens in 24-hour mode, which matches the HH:mm text in the view.
                    TimePickerDialog timePicker = TimePickerDialog.newInstance(this,
                                    timeCalendar.get(Calendar.HOUR_OF_DAY),
                                    timeCalendar.get(Calendar.MINUTE),
                                    true);
                    timePicker.setAccentColor(context.getResources().getColor(R.color.qx_title_background));
                    timePicker.show(activity.getFragmentManager(), "TimePicker");
                    break;
                
                case R.id.package_name_container:
                    showPackageListDialog();
                    break;
                case R.id.pay_type_container:
                    
                    // A new pay-type dialog is built on each tap. It loads the pay types itself
                    // when none are cached.
                    PayTypeListDialog payTypeListDialog = new PayTypeListDialog(activity);
                    if (!activity.isFinishing()) {
                        payTypeListDialog.show();
                    }
                    break;
            }
        }
        
    }
    
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Seeded from expireMillis so the time of day survives a date change. For example, an
        // expiry at 14:30 stays at 14:30 on the newly picked day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expireMillis);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        expireMillis = calendar.getTimeInMillis();
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        expireDateView.setText(dateFormat.format(expireMillis));
    }
    
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Only the hour and minute change. The picker's seconds argument is not used, and the date
        // and the existing seconds and millis are kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expireMillis);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        expireMillis = calendar.getTimeInMillis();
        
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        expireTimeView.setText(timeFormat.format(expireMillis));
    }
    
    private void loadPackages() {
        
        // Only one request runs at a time. A call made during a load does nothing, and callers
        // waiting on the list rely on the action_package_loaded broadcast instead.
        if (packageTask == null) {
            
            packageTask = new PackageListTask(context,
                        new PackageListTask.Callback() {
                            @Override
                            public void onStart() {
                                
                            }
                            
                            @Override
                            public void onCached(ArrayList<PackageBean> cached) {
                            
                            }
                            
                            @Override
                            public void onResult(Result result, final ArrayList<PackageBean> packageList) {
                                
                                // Cleared on every result, success or not, so the next
                                // loadPackages call can start a new task.
                                packageTask = null;
                                
                                // The list and view changes are posted with runOnUiThread so they
                                // run on the main thread.
                                activity.runOnUiThread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        
                                        // The list is refilled in place rather than replaced,
                                        // because the package dialog's adapter was handed this
                                        // same list object.
                                        packages.clear();
                                        packages.addAll(packageList);
                                        
                                        // Announces the load to any open PackageListDialog, whose
                                        // receiver refreshes its adapter.
                                        LocalBroadcastManager.getInstance(context)
                                                    .sendBroadcast(new Intent(
                                                                "action_package_loaded"));
                                        
                                        if (packageList.size() > 0) {
                                            
                                            // An empty description means no package has been shown
                                            // yet, so the first one becomes the default and an
                                            // earlier choice is left alone.
                                            if (TextUtils.isEmpty(packageDescriptionView.getText().toString())) {
                                                setPackage(packageList.get(0));
                                            }
                                            
                                        } else {
                                            
                                            // With no packages, the list dialog is closed and a
                                            // prompt is shown instead. The prompt's right button
                                            // opens the editor and closes the prompt.
                                            if (packageListDialog != null) {
                                                packageListDialog.dismiss();
                                            }
                                            
                                            final NoPackageDialog noPackageDialog = new NoPackageDialog(activity,
                                                        "");
                                            
                                            // Setup dialog.
                                            noPackageDialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    openPackageEditor();
                                                    noPackageDialog.dismiss();
                                                }
                                            });
                                            
                                            if (!activity.isFinishing()) {
                                                noPackageDialog.show();
                                            }
                                            
                                        }
                                        
                                    }
                                });
                                
                            }
                        });
            
            packageTask.start();
        }
        
    }
    
    /**
     * Fills the form from one package. Its items field is a JSON array that Gson parses into beans
     * with a name and count, and each bean becomes one line. For example, A with count 2 and B
     * with count 1 give "A x2" and "B x1" on two lines, with the trailing newline trimmed off.
     */
    private void setPackage(PackageBean packageBean) {
        selectedPackage = packageBean;
        packageNameView.setText(packageBean.name);
        
        String description = "";
        
        ItemsList itemsList = new ItemsList();
        Type listType = new TypeToken<List<ItemsList.ItemsListBean>>() {}.getType();
        Gson gson = new Gson();
        itemsList.setItemsListBeen((List<ItemsList.ItemsListBean>) gson.fromJson(packageBean.items,
                    listType));
        
        for (ItemsList.ItemsListBean item : itemsList.getItemsListBeen()) {
            description += item.getName() + " ";
            description += ("x" + item.getCount());
            description += "\n";
        }
        
        packageDescriptionView.setText(description.trim());
        // The editable price and the fixed total text both start at the package price, but only
        // the editable one is read on submit.
        priceEdit.setText(CommonUtils.formatMoney(packageBean.price));
        totalPriceView.setText(String.format("套餐售价: %s",
                    CommonUtils.formatMoney(packageBean.price)));
    }
    
    /**
     * Pick list over the fragment's packages. If the list is empty when the dialog is built, it
     * starts a load and listens for action_package_loaded until dismissed. Tapping a row selects
     * that package and closes the dialog.
     */
    private class PackageListDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
        private ArrayList<PackageBean> packageList = new ArrayList<PackageBean>();
        final Handler handler = new Handler();
        private ListView listView;
        private com.taltafen.mini.business.ui.member.PayTypeAdapter adapter;
        private BroadcastReceiver receiver;
        
        public PackageListDialog(Context context) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_vip_package_list);
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            setOnKeyListener(this);
            
            adapter = new com.taltafen.mini.business.ui.member.PayTypeAdapter(VipPackageRechargeFragment.this.context);
            adapter.setItems(packages);
            
            // The receiver is created only on this path, so the dismiss listener that unregisters
            // it is set only here too.
            if (packages == null || packages.size() <= 0) {
                
                loadPackages();
                
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // No new list is passed here. The refresh relies on the adapter seeing the
                        // fragment's list, which loadPackages refilled in place.
                        if (packages != null && packages.size() > 0) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                
                LocalBroadcastManager.getInstance(VipPackageRechargeFragment.this.context)
                            .registerReceiver(receiver, new IntentFilter("action_package_loaded"));
                
                // Unregistering on dismiss ties the receiver's life to this dialog. Each dialog
                // instance registers its own receiver.
                setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        LocalBroadcastManager.getInstance(VipPackageRechargeFragment.this.context)
                                    .unregisterReceiver(receiver);
                    }
                });
            }
            
            listView = (ListView) findViewById(R.id.pay_type_list);
            listView.setAdapter(adapter);
            listView.setEmptyView(findViewById(R.id.list_empty_view));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A null item still closes the dialog, without changing the selection.
                    PackageBean item = adapter.getItemAt(position);
                    if (item != null) {
                        setPackage(item);
                    }
                    dismiss();
                }
            });
            
            findViewById(R.id.btn_right).setOnClickListener(this);
        }
        
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            switch (keyEvent.getAction()) {
                case KeyEvent.ACTION_UP:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            dismiss();
                            break;
                        
                        default:
                            return false;
                    }
            }
            return true;
        }
        
        @Override
        public void onClick(View view) {
            if (view != null) {
                switch (view.getId()) {
                    
                    case R.id.btn_right:
                        dismiss();
                        break;
                }
            }
        }
    }
    
    /**
     * Confirmation prompt built on BaseDialog, showing a fixed message plus the caller's text in
     * the text view of the content layout.
     */
    private class NoPackageDialog extends BaseDialog {
        public NoPackageDialog(Context context, CharSequence text) {
            super(context);
            
            setMessage("暂无套餐是否新建套餐？");
            
            View content = inflateContent(R.layout.dialog_content_delete_confirm);
            ((TextView) content.findViewById(R.id.text)).setText(text);
        }
    }
    
    /**
     * Fetches the pay types. On success it parses result.summary into a PayTypeListBean, refills
     * payTypes in place, picks the first entry as the default when none is shown, and broadcasts
     * action_paytype_loaded for a waiting PayTypeListDialog. A failed result shows its status
     * message as a toast, and a null result does nothing.
     */
    private void loadPayTypes() {
        CardRepository.fetchCards(new BaseAsyncTask<Result>() {
            
            @Override
            public void onProgressUpdate(Object value) {
                
            }
            
            @Override
            public void onPostExecute(Result... results) {
                
                Result result = results[0];
                
                if (result != null) {
                    
                    if (result.isSuccess()) {
                        
                        PayTypeListBean payTypeListBean = JsonHelper.getGson().fromJson(
                                    result.summary,
                                    PayTypeListBean.class);
                        
                        List<PayTypeBean> payTypeList = payTypeListBean.getPay_type_list();
                        
                        // A null list leaves the earlier pay types in place, but the broadcast
                        // below still fires.
                        if (payTypeList != null) {
                            payTypes.clear();
                            payTypes.addAll(payTypeList);
                        }
                        
                        if (payTypes.size() > 0) {
                            PayTypeBean defaultPayType = payTypes.get(0);
                            if (defaultPayType != null) {
                                // Only an empty pay-type field is filled, so a later reload from
                                // onShow does not overwrite the user's choice.
                                if (TextUtils.isEmpty(payTypeView.getText().toString())) {
                                    setPayType(defaultPayType);
                                }
                            }
                        }
                        
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                                    "action_paytype_loaded"));
                        
                    } else {
                        CommonUtils.showToast(context,
                                    StatusMessages.getStatusMessage(context, result.statusCode));
                    }
                    
                }
                
            }
        });
    }
    
    /**
     * Same pattern as PackageListDialog, but for pay types. Cached types go straight to the
     * adapter, and the receiver passes them again with setPayTypes before refreshing.
     */
    private class PayTypeListDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
        private ArrayList<PayTypeBean> payTypeList = new ArrayList<PayTypeBean>();
        private ListView listView;
        private PayTypeAdapter adapter;
        private BroadcastReceiver receiver;
        
        public PayTypeListDialog(Context context) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_pay_type_list);
            setCancelable(false);
            setCanceledOnTouchOutside(true);
            setOnKeyListener(this);
            
            adapter = new PayTypeAdapter(VipPackageRechargeFragment.this.context);
            // Loading and listening happen only when nothing is cached. With cached types, no
            // receiver is registered and no dismiss listener is set.
            if (payTypes != null && payTypes.size() > 0) {
                adapter.setPayTypes(payTypes);
            } else {
                
                loadPayTypes();
                
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (payTypes != null && payTypes.size() > 0) {
                            adapter.setPayTypes(payTypes);
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                
                LocalBroadcastManager.getInstance(VipPackageRechargeFragment.this.context)
                            .registerReceiver(receiver, new IntentFilter("action_paytype_loaded"));
                
                setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        LocalBroadcastManager.getInstance(VipPackageRechargeFragment.this.context)
                                    .unregisterReceiver(receiver);
                    }
                });
            }
            
            listView = (ListView) findViewById(R.id.pay_type_list);
            listView.setAdapter(adapter);
            listView.setEmptyView(findViewById(R.id.list_empty_view));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A null item still closes the dialog, leaving payType unchanged.
                    PayTypeBean item = adapter.getPayTypeAt(position);
                    if (item != null) {
                        setPayType(item);
                    }
                    dismiss();
                }
            });
            
            findViewById(R.id.btn_right).setOnClickListener(this);
        }
        
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            switch (keyEvent.getAction()) {
                case KeyEvent.ACTION_UP:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            dismiss();
                            break;
                        
                        default:
                            return false;
                    }
            }
            return true;
        }
        
        @Override
        public void onClick(View view) {
            if (view != null) {
                switch (view.getId()) {
                    case R.id.btn_right:
                        dismiss();
                        break;
                }
            }
        }
    }
    
    /**
     * Keeps the bean for the order and shows its name. The empty-name check in onClick reads this
     * bean.
     */
    private void setPayType(PayTypeBean item) {
        payType = item;
        payTypeView.setText(item.getName());
    }
    
    /**
     * Sends the order through RechargePackageTask. The payTask guard drops any call made while a
     * request is still running.
     */
    private void submitOrder(PayOrder payOrder) {
        if (payTask == null) {
            payTask = new RechargePackageTask(context,
                        new RechargePackageTask.RechargePackageCallback() {
                            @Override
                            public void onStart() {
                            
                            }
                            
                            @Override
                            public void onResult(final Result result) {
                                // Cleared on any result so a later tap can submit again.
                                payTask = null;
                                
                                // Handle result.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        
                                        // The loading dialog is closed before either branch runs.
                                        CommonUtils.dismissDialog(submitDialog);
                                        
                                        // Only status 200 counts as success: a toast is shown and
                                        // the activity finishes with RESULT_OK and a slide-back
                                        // animation. Any other code is passed to
                                        // result.handleError with the activity.
                                        if (result.statusCode == 200) {
                                            CommonUtils.showToast(context, "购买成功!");
                                            activity.setResult(Activity.RESULT_OK);
                                            activity.finish();
                                            activity.overridePendingTransition(R.anim.in_from_left,
                                                        R.anim.out_to_right);
                                        } else {
                                            result.handleError(activity);
                                        }
                                        
                                    }
                                });
                            }
                        }, payOrder);
            
            payTask.start();
        }
        
    }
    
}
