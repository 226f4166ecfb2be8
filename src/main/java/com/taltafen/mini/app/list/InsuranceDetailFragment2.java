/*
 * Edits one insurance reminder draft and submits it. onAttach rebuilds the draft by unmarshalling
 * the byte array stored under "extra_data" in the host activity's intent into a Parcel, and
 * bindDisplay then shows the draft's date, time and plate number. Tapping the date or time opens a
 * picker whose callbacks rewrite draft.time, and the submit button checks the title and remark
 * lengths before starting a RemindInsuranceArriveThread. A reply with status 200 shows a toast and
 * closes the activity, while any other status goes to Result.handleError. draft.time is held in
 * seconds, so each Calendar or formatter use multiplies it by 1000 and each write divides by 1000.
 */
package com.taltafen.mini.app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.b.model.InsuranceRemindModel;
import com.taltafen.mini.b.request.RemindInsuranceArriveThread;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class InsuranceDetailFragment2 extends BaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private static final String TAG = InsuranceDetailFragment2.class.getSimpleName();

    private Context context;
    private Activity activity;

    private ActionBar actionBar;
    private TextView tipsDate;
    private TextView tipsTime;
    public EditText remark;
    private Button submitButton;
    private TextView taskTitle;
    private TextView plateNum;

    /**
     * Set while a submit request is running and cleared in its onResult, so submitRemind starts
     * nothing while it is non-null and repeated taps do not send twice.
     */
    private RemindInsuranceArriveThread saveTask;

    /**
     * The single model that both pickers edit and that submit sends. It starts empty and is filled
     * from the intent in onAttach.
     */
    private InsuranceRemindModel draft = new InsuranceRemindModel();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();

        Intent intent = activity.getIntent();
        if (intent != null) {
            // unmarshall leaves the read position at the end of the copied bytes, so
            // setDataPosition(0) must come before readFromParcel or the read would start past the
            // data; recycle returns the Parcel to the pool only after the draft has been read.
            byte[] data = intent.getByteArrayExtra("extra_data");
            Parcel p = Parcel.obtain();
            p.unmarshall(data, 0, data.length);
            p.setDataPosition(0);
            draft.readFromParcel(p);
            p.recycle();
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
        View rootView = inflater.inflate(R.layout.fragment_remind_insurance, container, false);
        initViews(rootView);

        // viewCreated and visible are BaseFragment state. If the fragment was marked visible
        // before its view existed, onShow runs here so it finds the views already bound.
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
        if (viewCreated) {

        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View v) {
        actionBar = (ActionBar) v.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
        });

        tipsDate = (TextView) v.findViewById(R.id.tips_date);
        tipsTime = (TextView) v.findViewById(R.id.tips_time);

        remark = (EditText) v.findViewById(R.id.remark);

        submitButton = (Button) v.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        tipsDate.setOnClickListener(this);
        tipsTime.setOnClickListener(this);

        taskTitle = (TextView) v.findViewById(R.id.task_title);
        plateNum = (TextView) v.findViewById(R.id.plate_num);
        bindDisplay();
    }

    // draft.time is kept in seconds
    private void bindDisplay() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        // A time of 0 means none was set, so DateUtils.endOfDay() is used instead, converted from
        // milliseconds to seconds. For example, a stored 1700000000 is formatted as 1700000000000
        // ms, which fills both the date label and the HH:mm label.
        draft.time = draft.time == 0 ? DateUtils.endOfDay().getTime() / 1000 : draft.time;
        tipsDate.setText(dateFormat.format(draft.time * 1000));
                tipsTime.setText(timeFormat.format(draft.time * 1000));
                plateNum.setText(draft.plateNum);
        // Turning off both kinds of focus makes the plate number display-only.
        plateNum.setFocusable(false);
        plateNum.setFocusableInTouchMode(false);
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
                case R.id.btn_submit: {
                    // Both limits count characters after trim, so surrounding spaces do not count:
                    // a 31-character title is rejected with a hint and nothing is sent, while
                    // exactly 30 is accepted. The title is checked first, so a long remark is only
                    // reported once the title passes.
                    String titleContent = taskTitle.getText().toString().trim();
                    if (titleContent.length() > 30) {
                        new HintDialog(activity, "回复标题不能超过30个字").show();
                        return;
                    }
                    String remarkContent = remark.getText().toString().trim();
                    if (remarkContent.length() > 50) {
                        new HintDialog(activity, "备注内容不能超过50个字").show();
                        return;
                    }
                    submitRemind(draft, titleContent, remarkContent);
                    break;
                }
                case R.id.tips_date: {
                    // The picker opens on the draft's current date. Calendar.MONTH is zero-based
                    // and is passed through unchanged, and onDateSet receives the month in that
                    // same form.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(draft.time * 1000);
                    DatePickerDialog dialog = DatePickerDialog.newInstance(InsuranceDetailFragment2.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    dialog.setAccentColor(getActivity().getResources().getColor(R.color.qx_title_background));
                    dialog.show(activity.getFragmentManager(), "DatePicker");
                    break;
                }
                case R.id.tips_time: {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(draft.time * 1000);
                    // The last argument selects 24-hour mode, which matches the HH:mm label.
                    TimePickerDialog dialog = TimePickerDialog.newInstance(InsuranceDetailFragment2.this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                    dialog.setAccentColor(getActivity().getResources().getColor(R.color.qx_title_background));
                    dialog.show(activity.getFragmentManager(), "TimePicker");
                    break;
                }

            }
        }
    }

    /**
     * model is the draft itself and is passed by reference, so the request sends whatever the
     * pickers last wrote to it.
     */
    private void submitRemind(final InsuranceRemindModel model, String titleContent, String remarkContent) {
        if (saveTask == null) {
            saveTask = new RemindInsuranceArriveThread(context, new RemindInsuranceArriveThread.InsuranceArriveListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result) {
                    // The field is cleared before the activity check, so another submit can start
                    // even when the UI update below is skipped.
                    saveTask = null;
                    // UI changes are posted to the UI thread with runOnUiThread, and they are
                    // skipped when the activity is gone or finishing.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == 200) {
                                    CommonUtils.showToast(activity, "提醒成功");
                                    activity.finish();
                                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                } else {
                                    result.handleError(activity);
                                }
                            }
                        });
                    }
                }

            }, model, titleContent, remarkContent);
            saveTask.start();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The calendar starts from the current draft.time, so only year, month and day change,
        // while hour, minute and seconds are kept. For example, a draft at 23:59 stays at 23:59 on
        // the newly picked day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(draft.time * 1000);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        draft.time = calendar.getTimeInMillis() / 1000;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        tipsDate.setText(format.format(draft.time * 1000));
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Only the hour and minute are replaced, and the date and existing seconds stay. The
        // picker's second argument is not applied.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(draft.time * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        draft.time = calendar.getTimeInMillis() / 1000;

        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);

        tipsTime.setText(format.format(draft.time * 1000));
    }


}
