/*
 * Lets the user renew a vehicle insurance record by choosing a new expiry date and sending it to
 * the server. onAttach reads an InsuranceRemindModel from the launching intent. initViews shows
 * the plate and proposes the stored expiry plus one year. Tapping the date opens a date picker
 * whose choice replaces expireMillis. submit rejects a date earlier than the stored expiry, then
 * posts the plate and the formatted date. On status 200 it finishes the activity with RESULT_OK
 * and the record id. expireMillis is the state shared between initViews, the picker listener and
 * submit.
 */
package com.taltafen.mini.app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.b.model.InsuranceRemindModel;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.http.Call;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.StringCallback;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 保险详情
 */
public class InsuranceDetailFragment extends BaseFragment implements View.OnClickListener {

    private Activity activity;
    private Context context;

    private ActionBar actionBar;
    private TextView plateView;
    private TextView expireDateView;
    private Button submitButton;

    /**
     * The picker's working date. It is created on the first showDatePicker from the current time,
     * not from the proposed expiry, and is kept afterwards, so the picker reopens on the last
     * chosen day.
     */
    private Calendar calendar;
    private DatePickerDialog datePicker;
    private DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Chosen expiry in epoch milliseconds; detail.expireTime is in seconds, which is why every
     * comparison and conversion multiplies it by 1000L.
     */
    private long expireMillis;
    private InsuranceRemindModel detail;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();

        // Toasts in this class use this context rather than the activity.
        this.context = InitApp.getAppContext();

        Intent intent = activity.getIntent();
        // If the extra is absent, detail stays null, and submit reports "数据错误!" instead of
        // posting.
        Serializable detail = intent.getSerializableExtra("InsuranceDetail_EXTRA");
        if (detail != null) {
            this.detail = (InsuranceRemindModel) detail;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_car_insurance_details, container, false);
        initViews(view);
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    /**
     * 初始化views
     *
     * @param view
     */
    private void initViews(View view) {
        actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        plateView = (TextView) view.findViewById(R.id.tv_plate);
        expireDateView = (TextView) view.findViewById(R.id.expire_date);
        expireDateView.setOnClickListener(this);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        plateView.setText(detail.plateNum);
        Calendar desiredTime = Calendar.getInstance();
        // The stored seconds are scaled to milliseconds with a long factor, then the year is
        // advanced by one, proposing the same day and time one year later. A day that does not
        // exist in the new year rolls forward under the default lenient Calendar.
        desiredTime.setTimeInMillis(detail.expireTime * 1000L);
        desiredTime.set(Calendar.YEAR, desiredTime.get(Calendar.YEAR) + 1);

        expireMillis = desiredTime.getTimeInMillis();
        expireDateView.setText(DateUtils.formatDateDash(expireMillis));
    }

    @Override
    public void onClick(View v) {
        // Taps that CommonUtils.isDoubleClick flags are dropped before either action runs, so one
        // burst of taps sends at most one request or opens one picker.
        if (CommonUtils.isDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_submit:
                submit();
                break;
            case R.id.expire_date:
                showDatePicker();
                break;
        }
    }

    /**
     * 数据提交
     */
    private void submit() {
        if (detail == null) {
            CommonUtils.showToast(context, "数据错误!");
            return;
        }

        // The stored expiry is converted to milliseconds for the comparison; a value equal to it
        // passes, and only an earlier one is refused.
        if (expireMillis < detail.expireTime * 1000L) {
            CommonUtils.showToast(context, "时间错误!");
            return;
        }

        //准备数据
        String url = StorageConfig.baseUrl + ApiConfig.memberPath + ApiConfig.apiPath + ApiConfig.updateCarInsurancePath;

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("platenum", detail.plateNum));
        // The request sends DateUtils.formatDate of the chosen time, while the screen shows
        // formatDateDash of the same value.
        String ymd = DateUtils.formatDate(expireMillis);
        nameValuePairs.add(new BasicNameValuePair("insurance_expire_dt", ymd));
        HttpManager.getInstance().newCall(url, nameValuePairs).enqueue(new StringCallback() {
            @Override
            protected boolean shouldNotify(Call call) {
                return false;
            }

            @Override
            protected void onResponse(Call call, Result result) {
                // The response can arrive after the screen has closed; returning early keeps it
                // from toasting or calling setResult on a finishing activity.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                if (result.statusCode == 200) {
                    CommonUtils.showToast(context, R.string.update_insurance_success);
                    Intent intent = new Intent();
                    // Only the record id goes back, under "tasks_id"; the new date is not put in
                    // the result intent.
                    intent.putExtra("tasks_id", detail.id);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                } else {
                    // Any status other than 200 is passed to Result.handleError with the activity,
                    // and the screen stays open.
                    result.handleError(activity);
                }
            }

            @Override
            protected void onFailure(Call call, Exception e) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // A transport failure only shows a toast; the chosen date stays in place, so the
                // user can submit again.
                CommonUtils.showToast(context, "网络错误!");
            }
        });
    }

    /**
     * 显示日历
     */
    private void showDatePicker() {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The dialog and its listener are built once. Later calls re-initialize the same dialog
        // with the calendar's current date, keeping the listener that writes back into calendar.
        if (datePicker == null) {
            dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                    // Only year, month and day are replaced, so expireMillis keeps the time of day
                    // the calendar was created with, not midnight.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    expireMillis = calendar.getTimeInMillis();
                    expireDateView.setText(DateUtils.formatDateDash(expireMillis));
                }
            };
            datePicker = DatePickerDialog.newInstance(dateSetListener, year, month, day);
            datePicker.setAccentColor(ContextCompat.getColor(InitApp.getAppContext(), R.color.qx_title_background));
        } else {
            datePicker.initialize(dateSetListener, year, month, day);
        }

        // The same dialog instance is shown only when it is not already visible, so repeated taps
        // do not show it twice.
        if (!datePicker.isVisible()) {
            datePicker.show(activity.getFragmentManager(), "DatePicker");
        }
    }

    @Override
    public void onDestroy() {
        // A still-visible picker is dismissed before the fragment is destroyed, so it does not
        // outlive this screen.
        if (datePicker != null && datePicker.isVisible()) {
            datePicker.dismiss();
        }
        super.onDestroy();
    }
}
