/*
 * Screen for editing an existing member card. The member is read from a parcelled byte array in
 * the host activity's intent, shown in the form fields, checked on submit and sent to the server.
 * Separate server tasks replace the card number, bind a car and unbind a car. Each task runs at
 * most once at a time, because its field stays non-null until the result arrives. On every way out
 * (the action bar back button, the system back key or a successful edit), the host activity
 * finishes with RESULT_OK and the current card number, so the caller sees a replaced number.
 */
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarInfo2;
import com.taltafen.mini.business.a.b.CategoryItem;
import com.taltafen.mini.business.a.b.MemberData;
import com.taltafen.mini.business.request.BindCarTask;
import com.taltafen.mini.business.request.EditMemberTask;
import com.taltafen.mini.business.request.ReplaceCardNumTask;
import com.taltafen.mini.business.request.UnbindCarTask;
import com.taltafen.mini.business.ui.activity.PlateNumberActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.dialog.DeleteConfirmDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.AtMostListView;
import com.taltafen.mini.main.ui.widget.ZeroAutoCompleteTextView;
import com.taltafen.mini.response.ResponseBindCar;
import com.taltafen.mini.response.ResponseEditMember;
import com.taltafen.mini.response.ResponseReplaceCardNum;
import com.taltafen.mini.response.ResponseUnBindCar;
import com.taltafen.mini.util.CommonUtils;

import org.apache.http.HttpStatus;

import java.util.regex.Pattern;

public class EditVipCardFragment extends BaseFragment implements OnClickListener {
    private static final String TAG = EditVipCardFragment.class.getSimpleName();

    /**
     * Starts empty and is filled in onAttach. The submit handler overwrites it from the form, and
     * a successful card replacement updates cardNum. The exit paths return this object's cardNum.
     */
    private MemberData memberInfo = new MemberData();

    private Activity activity;
    private Context context;
    private AtMostListView carList;
    private TextView cardNum;
    private EditText phoneNum;
    private EditText name;
    private ZeroAutoCompleteTextView categoryName;
    private ProjectSuggestAdapter categoryAdapter;
    private EditText remark;
    private LinearLayout optionalInfo;
    private LinearLayout optionalInfoContainer;
    private BindCarAdapter carAdapter;

    /**
     * Each field is non-null only while its request is in flight. The matching onResult sets it
     * back to null before anything else, even when the activity is already finishing, so later
     * requests are not blocked.
     */
    private ReplaceCardNumTask replaceCardNumTask = null;
    private EditMemberTask editMemberTask = null;
    private BindCarTask bindCarTask = null;
    private UnbindCarTask unbindCarTask = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        context = activity.getApplicationContext();

        // The adapter is built only when the activity has an intent. initViews attaches carAdapter
        // to the list, so that step depends on this branch having run.
        Intent intent = activity.getIntent();
        if (intent != null) {
            byte[] byteData = intent.getByteArrayExtra("extra_data");
            if (byteData != null) {
                Parcel parcel = Parcel.obtain();
                // unmarshall leaves the read position at the end of the data, so it is reset to 0
                // before readFromParcel. recycle then hands the Parcel back to the pool.
                parcel.unmarshall(byteData, 0, byteData.length);
                parcel.setDataPosition(0);
                memberInfo.readFromParcel(parcel);
                parcel.recycle();
            }

            carAdapter = new BindCarAdapter(context);
            carAdapter.setShowDeleteButtons(true);
            carAdapter.setItems(memberInfo.cars);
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
        View view = inflater.inflate(R.layout.fragment_vip_edit_card, container, false);
        initViews(view);

        viewCreated = true;
        // If onShow was requested before the views existed, it is replayed here once viewCreated
        // is true.
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();

        if (viewCreated) {
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View view) {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        // This path returns the same result as consumeBackPress: RESULT_OK with the current card
        // number, then a slide-out transition.
        actionBar.leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("extra_data", memberInfo.cardNum);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });

        categoryName = (ZeroAutoCompleteTextView) view.findViewById(R.id.category_name);
        categoryAdapter = new ProjectSuggestAdapter(getActivity());
        categoryName.setAdapter(categoryAdapter);
        categoryName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item (position not found by the adapter) leaves the typed text unchanged.
                CategoryItem item = categoryAdapter.getItemAt(position);
                if (item != null) {
                    categoryName.setText(item.getName());
                }
            }
        });
        categoryName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, the text briefly ends with a space while refreshFilter runs, then the
                // original text is put back. The field shows the same text afterwards.
                if (hasFocus) {
                    String currentText = categoryName.getText().toString();
                    categoryName.setText(currentText + " ");
                    categoryName.refreshFilter();
                    categoryName.setText(currentText);
                }
            }
        });

        cardNum = (TextView) view.findViewById(R.id.card_num);
        cardNum.setOnClickListener(this);

        phoneNum = (EditText) view.findViewById(R.id.phone_num);
        name = (EditText) view.findViewById(R.id.name);
        remark = (EditText) view.findViewById(R.id.remark);

        carList = (AtMostListView) view.findViewById(R.id.list_car);
        TextView emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        emptyView.setOnClickListener(this);
        carList.setEmptyView(emptyView);
        carList.setAdapter(carAdapter);
        carAdapter.setOnItemClickListener(new BindCarAdapter.BindCarClickListener() {
            @Override
            public void onCarClick(final CarInfo2 car) {
                // The confirm button acts only when no unbind is pending. The car is removed from
                // the list at once, before the server answers, and then unbindCar is called. The
                // dialog closes either way. A finishing activity gets no dialog.
                final DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity, car.plateNum);
                dialog.getRightButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (unbindCarTask == null) {
                            carAdapter.removeCar(car);
                            unbindCar(car);
                        }
                        dialog.dismiss();
                    }
                });

                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });

        optionalInfo = (LinearLayout) view.findViewById(R.id.optional_info);
        optionalInfoContainer = (LinearLayout) view.findViewById(R.id.optional_info_container);
        // Clicking the collapsed row hides it and reveals the optional fields. Nothing in this
        // class collapses them again.
        optionalInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionalInfo.setVisibility(View.GONE);
                optionalInfoContainer.setVisibility(View.VISIBLE);
            }
        });

        view.findViewById(R.id.bind_car).setOnClickListener(this);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        view.findViewById(R.id.vip_category_container).setOnClickListener(this);

        // The form starts from memberInfo, so fields are blank when the intent carried no data.
        categoryName.setText(memberInfo.categoryName);
        phoneNum.setText(memberInfo.phoneNum);
        name.setText(memberInfo.name);
        cardNum.setText(memberInfo.cardNum);
        remark.setText(memberInfo.remark);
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
                case R.id.btn_submit:
                    // Validation runs in form order and stops at the first failing field with a
                    // toast, so editMember only runs once every check has passed. Each field is
                    // trimmed before it is checked. For example, a card number of "  " becomes ""
                    // and is rejected as empty.
                    memberInfo.cardNum = cardNum.getText().toString();
                    if (memberInfo.cardNum != null) {
                        memberInfo.cardNum = memberInfo.cardNum.trim();
                    }
                    if (TextUtils.isEmpty(memberInfo.cardNum)) {
                        CommonUtils.showToast(context, "会员卡号不能为空");
                        return;
                    }
                    // The length check applies after trimming, so 64 characters is the largest
                    // accepted card number.
                    if (memberInfo.cardNum.length() > 64) {
                        CommonUtils.showToast(context, "会员卡号不能超过64个字符");
                        return;
                    }

                    memberInfo.name = name.getText().toString();
                    if (memberInfo.name != null) {
                        memberInfo.name = memberInfo.name.trim();
                    }
                    if (TextUtils.isEmpty(memberInfo.name)) {
                        CommonUtils.showToast(context, "客户姓名不能为空");
                        return;
                    }
                    memberInfo.phoneNum = phoneNum.getText().toString();
                    if (memberInfo.phoneNum != null) {
                        memberInfo.phoneNum = memberInfo.phoneNum.trim();
                    }
                    if (TextUtils.isEmpty(memberInfo.phoneNum)) {
                        CommonUtils.showToast(context, "联系方式不能为空");
                        return;
                    }
                    // Accepts exactly 11 digits whose first digit is 1. For example, "12345678901"
                    // passes, while "1234567890" (10 digits) and "22345678901" fail.
                    Pattern pattern = Pattern.compile("^[1]{1}[0-9]{10}$");
                    if (!pattern.matcher(memberInfo.phoneNum).matches()) {
                        CommonUtils.showToast(context, "手机号码格式错误");
                        return;
                    }
                    memberInfo.categoryName = categoryName.getText().toString().trim();
                    if (TextUtils.isEmpty(memberInfo.categoryName)) {
                        CommonUtils.showToast(context, "会员类型不能为空！");
                        return;
                    }
                    // The remark is optional: it is only trimmed and never rejected.
                    memberInfo.remark = remark.getText().toString();
                    if (memberInfo.remark != null) {
                        memberInfo.remark = memberInfo.remark.trim();
                    }
                    // The request sends the adapter's current list, which already reflects the
                    // optimistic bind and unbind changes.
                    memberInfo.cars = carAdapter.getItems();

                    editMember();
                    break;
                case R.id.list_empty_view:
                // The empty-list view and the bind button both open the plate picker. Request code
                // 1 ties that result to the case 1 branch in onActivityResult.
                case R.id.bind_car: {
                    Intent intent = new Intent(activity, PlateNumberActivity.class);
                    intent.putExtra("extra_number_usefor", 3);
                    activity.startActivityForResult(intent, 1);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.card_num: {
                    // The card number text view is not edited directly; changes go through this
                    // dialog and replaceCardNum.
                    CardNumDialog dialog = new CardNumDialog(activity);
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Dialog that asks for a new card number. It calls replaceCardNum only for a valid number that
     * differs from the current one.
     */
    private class CardNumDialog extends Dialog implements DialogInterface.OnKeyListener, OnClickListener {
        private EditText cardNumberEdit;

        public CardNumDialog(Context context) {
            super(context, R.style.BaseDialog);

            setContentView(R.layout.dialog_edit_bind_card_num);
            setCancelable(true);
            setOnKeyListener(this);
            cardNumberEdit = (EditText) findViewById(R.id.card_number);

            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.btn_right:
                        String cardNumber = cardNumberEdit.getText().toString();
                        if (cardNumber != null) {
                            // Unlike the submit path, this input is upper-cased as well as
                            // trimmed. For example, " ab12 " becomes "AB12".
                            cardNumber = cardNumber.trim().toUpperCase();
                        }
                        if (TextUtils.isEmpty(cardNumber)) {
                            CommonUtils.showToast(context, "会员卡号不能为空");
                            return;
                        }
                        if (cardNumber.length() > 64) {
                            CommonUtils.showToast(context, "会员卡号不能超过64个字符");
                            return;
                        }
                        // If the number equals the current one (for example, "AB12" against a
                        // stored "AB12"), the dialog closes with no request.
                        if (cardNumber.equals(memberInfo.cardNum)) {
                            dismiss();
                            return;
                        }

                        replaceCardNum(cardNumber);

                        dismiss();
                        break;
                }
            }
        }
    }

    /**
     * Dialog that confirms a plate chosen in the plate picker and collects a brand. Because it is
     * not cancelable, its own onKey handler is what lets the back key close it.
     */
    private class BindCarDialog extends Dialog implements DialogInterface.OnKeyListener, OnClickListener {
        private TextView plateNumberView;
        private EditText brandEdit;

        private CarInfo2 car;

        public BindCarDialog(Context context, CarInfo2 c) {
            super(context, R.style.BaseDialog);

            setContentView(R.layout.dialog_edit_bind_car);
            setCancelable(false);
            setOnKeyListener(this);
            car = c;
            plateNumberView = (TextView) findViewById(R.id.plate_number);
            plateNumberView.setText(c.plateNum);
            brandEdit = (EditText) findViewById(R.id.brand);
            brandEdit.setText(c.brand);
            findViewById(R.id.plate_number).setOnClickListener(this);
            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Everything except a released non-back key counts as consumed
            boolean eventConsumed = true;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        break;
                    default:
                        eventConsumed = false;
                        break;
                }
            }
            return eventConsumed;
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.btn_right:
                        // A fresh CarInfo2 is built from the dialog's plate and the typed brand.
                        // upsertCar adds it to the list optimistically before bindCar sends it.
                        CarInfo2 c = new CarInfo2();
                        c.plateNum = car.plateNum;
                        c.brand = brandEdit.getText().toString();
                        if (bindCarTask == null) {
                            carAdapter.upsertCar(c);
                            bindCar(c);
                        }
                        dismiss();
                        break;
                }
            }
        }
    }

    /**
     * Sends both the old and new card number. memberInfo.cardNum and the card number view change
     * only after a 200 response, so a failed replacement leaves the shown number as it was. A call
     * made while a replacement is in flight does nothing.
     */
    private void replaceCardNum(final String newCardNum) {
        if (replaceCardNumTask == null) {
            replaceCardNumTask = new ReplaceCardNumTask(getActivity(), new ReplaceCardNumTask.ReplaceCardNumCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, ResponseReplaceCardNum response) {
                    replaceCardNumTask = null;

                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // The result is shown through runOnUiThread because it touches views. The
                        // work is skipped when the fragment has no activity or the activity is
                        // finishing.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == HttpStatus.SC_OK) {
                                    CommonUtils.showToast(context, "会员卡号修改成功！");

                                    memberInfo.cardNum = newCardNum;
                                    cardNum.setText(memberInfo.cardNum);
                                } else if (result.statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                                    CommonUtils.showToast(context, "会员卡号已存在，请修改后重试！");
                                } else {
                                    result.handleError(EditVipCardFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, memberInfo.cardNum, newCardNum);
            replaceCardNumTask.start();
        }
    }

    /**
     * Only request code 1 (the plate picker started from onClick) is handled, and only with
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    String plateNumber = data.getStringExtra("extra_plate_number");
                    // A plate that is empty or starts with "T" is refused with a toast. Any other
                    // plate opens BindCarDialog, which sends the bind.
                    if (TextUtils.isEmpty(plateNumber) || plateNumber.startsWith("T")) {
                        CommonUtils.showToast(context, "车牌号码不能为空或者临牌！");
                    } else {
                        CarInfo2 car = new CarInfo2();
                        car.plateNum = plateNumber;
                        BindCarDialog dialog = new BindCarDialog(activity, car);
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Finishes the host activity with the current card number before deferring to the base class.
     * This is the same result the action bar back button produces.
     */
    @Override
    public boolean consumeBackPress() {
        Intent intent = new Intent();
        intent.putExtra("extra_data", memberInfo.cardNum);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        return super.consumeBackPress();
    }

    /**
     * Sends the fields that the submit handler has just validated and copied into memberInfo. The
     * car list is not among the request arguments. A second submit while a request is pending is
     * ignored.
     */
    private void editMember() {
        if (editMemberTask == null) {
            editMemberTask = new EditMemberTask(getActivity(), new EditMemberTask.EditMemberCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, ResponseEditMember response) {
                    editMemberTask = null;

                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On 200 the host finishes with the card number in "extra_data".
                                // Status 220 gets its own toast, and every other status is handed
                                // to result.handleError.
                                if (result.statusCode == HttpStatus.SC_OK) {
                                    CommonUtils.showToast(context, "编辑成功!");

                                    Intent intent = new Intent();
                                    intent.putExtra("extra_data", memberInfo.cardNum);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                    getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                                    EditVipCardFragment.this.activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                } else if (result.statusCode == 220){
                                    CommonUtils.showToast(context, "联系方式已存在，请修改后重试！");
                                }  else {
                                    result.handleError(EditVipCardFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, memberInfo.cardNum, memberInfo.categoryName, memberInfo.name, memberInfo.phoneNum, memberInfo.remark);
            editMemberTask.start();
        }
    }

    /**
     * Sends the member's card number with the car's plate and brand. Success and failure are
     * reported only by toast or handleError. The list entry already added by BindCarDialog is left
     * in place either way.
     */
    private void bindCar(final CarInfo2 car) {
        // A bind requested while another bind is pending is dropped, and the car is not added to
        // the list.
        if (bindCarTask == null) {
            bindCarTask = new BindCarTask(getActivity(), new BindCarTask.Callback() {
                @Override
                public void onStart() {
                    
                }

                @Override
                public void onResult(final Result result, ResponseBindCar response) {
                    bindCarTask = null;
                    
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == HttpStatus.SC_OK) {
                                    CommonUtils.showToast(getActivity(), "绑定成功");
                                } else {
                                    result.handleError(EditVipCardFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, memberInfo.cardNum, car.plateNum, car.brand);
            bindCarTask.start();
        }
    }

    /**
     * Sends the member's card number and the car's plate. The car was already removed from the
     * list by the confirm dialog, and a failure does not put it back.
     */
    private void unbindCar(final CarInfo2 car) {
        if (unbindCarTask == null) {
            unbindCarTask = new UnbindCarTask(getActivity(), new UnbindCarTask.UnbindCarCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, ResponseUnBindCar response) {
                    unbindCarTask = null;
                    
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == HttpStatus.SC_OK) {
                                    CommonUtils.showToast(getActivity(), "解绑成功");
                                } else {
                                    result.handleError(EditVipCardFragment.this.activity);
                                }
                            }
                        });
                    }
                }
            }, memberInfo.cardNum, car.plateNum);
            unbindCarTask.start();
        }
    }
}
