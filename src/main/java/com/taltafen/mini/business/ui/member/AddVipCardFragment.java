package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarInfo2;
import com.taltafen.mini.business.a.b.CategoryItem;
import com.taltafen.mini.business.a.b.MemberBindInfo;
import com.taltafen.mini.business.a.b.MemberData;
import com.taltafen.mini.business.a.b.VipCategory;
import com.taltafen.mini.business.request.CreateMemberTask;
import com.taltafen.mini.business.request.QueryAutoCardNumTask;
import com.taltafen.mini.business.ui.activity.PlateNumberActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.dialog.BaseDialog;
import com.taltafen.mini.main.ui.dialog.DeleteConfirmDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.AtMostListView;
import com.taltafen.mini.main.ui.widget.ZeroAutoCompleteTextView;
import com.taltafen.mini.model.CarList;
import com.taltafen.mini.response.ResponseCreateMember;
import com.taltafen.mini.response.ResponseQueryAutoCardNum;
import com.taltafen.mini.util.ToastUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Descipt:录入会员卡
 */
public class AddVipCardFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = AddVipCardFragment.class.getSimpleName();
    /**
     * Holds the form state: filled from the intent in onAttach, read back into the name and phone
     * inputs in initViews, and overwritten field by field on submit; its cardNum, name, phoneNum
     * and remark are read again by the success dialog, so they must still hold the submitted
     * values then.
     */
    private MemberData cardForm = new MemberData();
    private EditText cardNumInput;     //        会员卡号
    private ZeroAutoCompleteTextView categoryInput;   //  会员卡类型
    private EditText nameInput;       //     客户姓名
    private EditText phoneInput;       //     联系方式
    private EditText remarkInput;
    private ArrayList<VipCategory> categories = new ArrayList<VipCategory>();
    /**
     * Only its name is used: it is set from the category input on submit and read again when
     * building MemberBindInfo after success.
     */
    private VipCategory category = new VipCategory();
    /**
     * Application context, used for toasts and adapters; dialogs are built on the activity field
     * instead, since a Dialog needs an Activity window to attach to.
     */
    private Context context;
    private Activity activity;
    /**
     * Created in onAttach and shared by the car list view, BindCarDialog (upsert), the delete
     * confirmation (remove) and submit (getItems), so all of them see the same list of cars.
     */
    private BindCarAdapter carAdapter;
    private AtMostListView carListView;
    /**
     * Non-null while a create request is pending; createMember does nothing until the callback
     * resets it to null.
     */
    private CreateMemberTask createMemberTask = null;
    /**
     * Same pending-request guard as createMemberTask, for the auto card-number query.
     */
    private QueryAutoCardNumTask queryAutoCardTask = null;
    private ProjectSuggestAdapter categoryAdapter;

    /**
     * Edits the brand for a plate just returned by PlateNumberActivity; confirming hands a new
     * CarInfo2 to carAdapter.upsertCar, while backing out adds nothing.
     */
    private class BindCarDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
        private TextView plateNumberView;
        private EditText brandInput;
        private CarInfo2 car;

        public BindCarDialog(Context context, CarInfo2 car) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_edit_bind_car);
            // Because the dialog is not cancelable, the back key does not close it by default,
            // which is why onKey dismisses it explicitly.
            setCancelable(false);
            setOnKeyListener(this);
            this.car = car;
            plateNumberView = (TextView) findViewById(R.id.plate_number);
            plateNumberView.setText(car.plateNum);
            brandInput = (EditText) findViewById(R.id.brand);
            brandInput.setText(car.brand);
            findViewById(R.id.plate_number).setOnClickListener(this);
            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Back only dismisses; carAdapter is not touched, so the scanned plate is dropped.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss();
                handled = true;
            }
            return handled;
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.btn_right:
                        // A fresh CarInfo2 is built instead of editing car: the plate comes from
                        // the car passed to the constructor and the brand from what is typed now,
                        // e.g. the scanned plate plus a typed brand.
                        CarInfo2 newCar = new CarInfo2();
                        newCar.plateNum = car.plateNum;
                        newCar.brand = brandInput.getText().toString();
                        carAdapter.upsertCar(newCar);
                        dismiss();
                        break;
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
        Intent intent = activity.getIntent();
        if (intent != null) {
            // The form arrives as raw Parcel bytes: unmarshall copies them into a pooled Parcel,
            // setDataPosition(0) rewinds it so readFromParcel starts at the first field, and only
            // then is the Parcel recycled. Without the extra, cardForm keeps its defaults.
            byte[] data = intent.getByteArrayExtra("extra_data");
            if (data != null) {
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                cardForm.readFromParcel(parcel);
                parcel.recycle();
            }
            // The adapter is built here, before onCreateView, so initViews can attach it to the
            // car list; it starts with the prefilled form's cars and shows delete buttons.
            carAdapter = new BindCarAdapter(context);
            carAdapter.setShowDeleteButtons(true);
            carAdapter.setItems(cardForm.cars);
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
        View v = inflater.inflate(R.layout.fragment_vip_add_card, container, false);
        initViews(v);
        // viewCreated and visible together gate onShow: a show that came before the view existed
        // is replayed here once the views are ready.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        // The auto card-number query writes into cardNumInput, so it only runs once the view
        // exists; it can run again on every show, and queryAutoCardNum skips it while one is
        // pending.
        if (viewCreated) {
            queryAutoCardNum();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View v) {
        ActionBar actionBar = (ActionBar) v.findViewById(R.id.action_bar);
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
        categoryInput = (ZeroAutoCompleteTextView) v.findViewById(R.id.category_name);
        categoryAdapter = new ProjectSuggestAdapter(getActivity());
        categoryInput.setAdapter(categoryAdapter);
        // Picking a suggestion only copies its name into the field; submit reads the field text,
        // so a typed name that matches no suggestion is accepted too.
        categoryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CategoryItem item = categoryAdapter.getItemAt(position);
                if (item != null) {
                    categoryInput.setText(item.getName());
                }
            }
        });
        // On focus the text is set to itself plus a space, refreshFilter is called, then the
        // original text is put back, e.g. "Gold" -> "Gold " -> "Gold"; the field ends unchanged
        // but the autocomplete has seen a text change.
        categoryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String str = categoryInput.getText().toString();
                    categoryInput.setText(str + " ");
                    categoryInput.refreshFilter();
                    categoryInput.setText(str);
                }
            }
        });
        cardNumInput = (EditText) v.findViewById(R.id.card_num);
        phoneInput = (EditText) v.findViewById(R.id.phone_num);
        nameInput = (EditText) v.findViewById(R.id.name);
        remarkInput = (EditText) v.findViewById(R.id.remark);
        carListView = (AtMostListView) v.findViewById(R.id.list_car);
        TextView listEmptyView = (TextView) v.findViewById(R.id.list_empty_view);
        listEmptyView.setOnClickListener(this);
        // setEmptyView shows the empty text while carAdapter has no cars; that text is clickable
        // and routes to this fragment's onClick, where it starts plate entry just like the bind
        // button.
        carListView.setEmptyView(listEmptyView);
        carListView.setAdapter(carAdapter);
        carAdapter.setOnItemClickListener(new BindCarAdapter.BindCarClickListener() {
            @Override
            public void onCarClick(final CarInfo2 car) {
                final DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity, car.plateNum);
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        carAdapter.removeCar(car);
                        dialog.dismiss();
                    }
                });
                // Dialogs are not shown once the activity is finishing, because its window may
                // already be going away.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });
        v.findViewById(R.id.vip_category_container).setOnClickListener(this);
        v.findViewById(R.id.bind_car).setOnClickListener(this);
        v.findViewById(R.id.btn_submit).setOnClickListener(this);
        // Only name and phone are prefilled; the card number is left to the auto query or the
        // user.
        nameInput.setText(cardForm.name);
        phoneInput.setText(cardForm.phoneNum);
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
            switch (v.getId()) {
                case R.id.bind_car:
                case R.id.list_empty_view:
                    // Both the bind button and the empty-list text open plate entry with
                    // "extra_number_usefor" set to 3; request code 1 is the one matched in
                    // onActivityResult.
                    Intent intent = new Intent(activity, PlateNumberActivity.class);
                    intent.putExtra("extra_number_usefor", 3);
                    activity.startActivityForResult(intent, 1);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                case R.id.btn_submit:
                    // Validation runs in a fixed order: card number, category, name, phone
                    // presence, phone format; the first failure shows a toast and nothing is sent.
                    cardForm.cardNum = cardNumInput.getText().toString();//会员卡号
                    if (cardForm.cardNum != null) {
                        // Trimmed then uppercased, e.g. " vip01 " becomes "VIP01"; the
                        // 64-character limit is checked on this cleaned value.
                        cardForm.cardNum = cardForm.cardNum.trim();
                        cardForm.cardNum = cardForm.cardNum.toUpperCase();
                    }
                    if (TextUtils.isEmpty(cardForm.cardNum)) {
                        ToastUtil.show(context, "会员卡号不能为空");
                    } else if (cardForm.cardNum.length() > 64) {
                        ToastUtil.show(context, "会员卡号不能超过64个字符");
                    } else {
                        // The category must be non-blank after trimming but is not checked against
                        // the suggestion list.
                        category.name = categoryInput.getText().toString().trim();//会员类型
                        if (TextUtils.isEmpty(category.name)) {
                            ToastUtil.show(context, "会员类型不能为空！");
                        } else {
                            cardForm.name = nameInput.getText().toString();//客户姓名
                            if (cardForm.name != null) {
                                cardForm.name = cardForm.name.trim();
                            }
                            if (TextUtils.isEmpty(cardForm.name)) {
                                ToastUtil.show(context, "客户姓名不能为空");
                            } else {
                                cardForm.phoneNum = phoneInput.getText().toString();//联系电话
                                if (cardForm.phoneNum != null) {
                                    cardForm.phoneNum = cardForm.phoneNum.trim();
                                }
                                if (TextUtils.isEmpty(cardForm.phoneNum)) {
                                    ToastUtil.show(context, "联系方式不能为空");
                                } else {
                                    // The phone must be exactly 11 digits starting with 1:
                                    // "13812345678" passes, while "1381234567" (10 digits) and
                                    // "23812345678" fail.
                                    Pattern p = Pattern.compile("^[1]{1}[0-9]{10}$");
                                    Matcher m = p.matcher(cardForm.phoneNum);
                                    if (!m.matches()) {
                                        ToastUtil.show(context, "手机号码格式错误");
                                    } else {
                                        cardForm.remark = remarkInput.getText().toString();
                                        if (cardForm.remark != null) {
                                            cardForm.remark = cardForm.remark.trim();
                                        }
                                        CarInfo2 car = null;
                                        // Cars are taken from carAdapter, so additions and
                                        // deletions made in the dialogs are included; each becomes
                                        // a BindCarJsonBean with brand and plate, and Gson turns
                                        // the list into a JSON array string, "[]" when no car is
                                        // bound.
                                        cardForm.cars = carAdapter.getItems();
                                        List<CarList.BindCarJsonBean> bindCarJsonBeans = new ArrayList<>();
                                        for (CarInfo2 car1 : cardForm.cars) {
                                            CarList.BindCarJsonBean bindCarJsonBean = new CarList.BindCarJsonBean();
                                            car = car1;
                                            bindCarJsonBean.setBrand(car.brand);
                                            bindCarJsonBean.setPlatenum(car.plateNum);
                                            bindCarJsonBeans.add(bindCarJsonBean);
                                        }
                                        Gson gson = new Gson();
                                        String carsJson = gson.toJson(bindCarJsonBeans);
                                        // The cleaned values stay in cardForm and category as
                                        // well, because the success dialog reads them again.
                                        createMember(cardForm.cardNum, category.name, cardForm.name, cardForm.phoneNum, cardForm.remark, carsJson);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1://扫描车牌弹出框
                if (resultCode == Activity.RESULT_OK) {
                    String carNum = data.getStringExtra("extra_plate_number");
                    // A plate that is empty or starts with "T" is refused with a toast whose
                    // message names temporary plates; any other plate opens BindCarDialog for its
                    // brand before it is added.
                    if (TextUtils.isEmpty(carNum) || carNum.startsWith("T")) {
                        ToastUtil.show(context, "车牌号码不能为空或者临牌！");
                    } else {
                        CarInfo2 car = new CarInfo2();
                        car.plateNum = carNum;
                        BindCarDialog dialog = new BindCarDialog(activity, car);
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
                break;
        }
    }

    private void createMember(String cardNum, String categoryName, String name, String phone, String remark, String carsJson) {
        // Only one create request at a time: further submits are ignored while createMemberTask is
        // set.
        if (createMemberTask == null) {
            createMemberTask = new CreateMemberTask(getActivity(), new CreateMemberTask.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, final ResponseCreateMember response) {
                    // Cleared before the activity check, so the guard is released even when the
                    // result is dropped, and a failed attempt can be retried.
                    createMemberTask = null;
                    Activity activity = getActivity();
                    // Results are applied through runOnUiThread, whatever thread onResult is
                    // called on, and dropped if the activity is gone or finishing.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 200 shows the success dialog; 302 and 220 show toasts saying the
                                // card number or the phone already exists; any other status goes
                                // to result.handleError.
                                if (result.statusCode == 200) {
                                    final BaseDialog dialog = new BaseDialog(AddVipCardFragment.this.activity);
                                    dialog.setMessage("会员开卡成功!");
                                    // "Close page" finishes the activity with the slide-back
                                    // animation.
                                    dialog.getNegativeButton().setText("关闭页面");
                                    dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            AddVipCardFragment.this.activity.finish();
                                            AddVipCardFragment.this.activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                        }
                                    });
                                    // "Continue recharging" hands the new member to
                                    // VipDetailFragment through SmartFragmentActivity:
                                    // MemberBindInfo is written to a Parcel, rewound, marshalled
                                    // into "extra_data" and only then recycled, since a recycled
                                    // Parcel must not be used. This page then finishes, so back
                                    // does not return to the filled form.
                                    dialog.getPositiveButton().setText("继续充值");
                                    dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MemberBindInfo memberBindInfo = new MemberBindInfo();
                                            memberBindInfo.cardNum = cardForm.cardNum;
                                            memberBindInfo.categoryName = category.name;
                                            memberBindInfo.phoneNum = cardForm.phoneNum;
                                            memberBindInfo.name = cardForm.name;
                                            memberBindInfo.remark = cardForm.remark;
                                            Parcel parcel = Parcel.obtain();
                                            memberBindInfo.writeToParcel(parcel);
                                            parcel.setDataPosition(0);
                                            Intent intent = new Intent(AddVipCardFragment.this.activity, SmartFragmentActivity.class);
                                            intent.putExtra("extra_fragment_class_name", VipDetailFragment.class.getName());
                                            intent.putExtra("extra_data", parcel.marshall());
                                            parcel.recycle();
                                            AddVipCardFragment.this.activity.startActivity(intent);
                                            AddVipCardFragment.this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                            dialog.dismiss();
                                            AddVipCardFragment.this.activity.finish();
                                        }
                                    });

                                    if (!AddVipCardFragment.this.activity.isFinishing()) {
                                        dialog.show();
                                    }
                                } else if (result.statusCode == 302) {
                                    ToastUtil.show(context, "会员卡号已存在，请修改后重试！");
                                } else if (result.statusCode == 220) {
                                    ToastUtil.show(context, "联系方式已存在，请修改后重试！");
                                } else {
                                    result.handleError(AddVipCardFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, cardNum, categoryName, name, phone, remark, carsJson);
            createMemberTask.start();
        }
    }

    /**
     * 查询自动生成的会员卡号
     */
    private void queryAutoCardNum() {
        // Skipped while a query is pending; the callback resets the field so a later show can
        // query again.
        if (queryAutoCardTask == null) {
            queryAutoCardTask = new QueryAutoCardNumTask(getActivity(), new QueryAutoCardNumTask.QueryAutoCardNumCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, final ResponseQueryAutoCardNum response) {
                    queryAutoCardTask = null;
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a 200 with a non-empty card_num changes the field,
                                // replacing whatever cardNumInput holds; any other result leaves
                                // it as it is.
                                if (result.statusCode == 200) {//获取自动生成的会员卡码
                                    if (!TextUtils.isEmpty(response.getCard_num())) {
                                        cardNumInput.setText(response.getCard_num());
                                    }
                                }
                            }
                        });
                    }
                }
            });
            queryAutoCardTask.start();
        }
    }
}
