/*
 * Shows a maintenance reminder form for one vehicle and sends it with RemindMechanicArriveThread.
 * onAttach decodes a MechanicModel from the host activity's intent. onCreateView inflates the
 * layout, and bindViews wires the listeners and calls fillViews to show the plate, the reminder
 * date and time, and a remark prefilled with the mileage. The date and time pickers write back
 * into mechanicData.expireTime, which is held in seconds, so the submitted model carries the
 * chosen moment. Submit checks text lengths and then starts one request at a time; a 200 result
 * shows a toast and finishes the activity.
 */
package com.taltafen.mini.app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.b.model.MechanicModel;
import com.taltafen.mini.b.request.RemindMechanicArriveThread;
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

public class RemindMechanicFragment extends BaseFragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Application context taken in onAttach and passed to the request; dialogs, toasts and finish
     * use the activity field instead.
     */
    private Context context;
    private Activity activity;
    private ActionBar actionBar;
    private static final String TAG = RemindMechanicFragment.class.getSimpleName();

    private TextView dateView;
    private TextView timeView;
    private Button submitButton;
    private TextView titleView;
    private TextView nameView;
    public EditText remarkInput;

    /**
     * Set only while a submit is in flight: submitReminder returns early while it is non-null, and
     * the result callback clears it.
     */
    private RemindMechanicArriveThread request;
    /**
     * Created when the field is declared, so it exists even when the intent is null and onAttach
     * reads nothing into it; fillViews, the pickers and submit all share this one instance.
     */
    private MechanicModel mechanicData = new MechanicModel();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        Intent data = this.activity.getIntent();
        if (data != null) {
            // The model arrives as a marshalled Parcel byte array under the "extra_data" key, not
            // as a Parcelable extra.
            byte[] bytes = data.getByteArrayExtra("extra_data");
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound to 0
            // before readFromParcel; otherwise reading would start past the data.
            parcel.setDataPosition(0);
            mechanicData.readFromParcel(parcel);
            // Returns the Parcel taken from Parcel.obtain to the pool once the model has been
            // filled.
            parcel.recycle();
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
        View view = inflater.inflate(R.layout.fragment_remind_mechanic, container, false);
        // bindViews also fills the views from mechanicData, so the intent must already have been
        // decoded in onAttach.
        bindViews(view);
        // viewCreated and visible are BaseFragment flags; if the fragment was already marked
        // visible, onShow runs now that the view exists.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that nothing treats the view as present between onDestroyView
        // and the next onCreateView.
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

    private void bindViews(View contentView) {
        actionBar = (ActionBar) contentView.findViewById(R.id.action_bar);
        // The back button closes the whole host activity with the same left-to-right slide that a
        // successful submit uses.
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        dateView = (TextView) contentView.findViewById(R.id.tips_date);
        timeView = (TextView) contentView.findViewById(R.id.tips_time);
        remarkInput = (EditText) contentView.findViewById(R.id.remark);
        submitButton = (Button) contentView.findViewById(R.id.btn_submit);
        // One listener serves the submit button and both picker labels; onClick tells them apart
        // by view id.
        submitButton.setOnClickListener(this);
        dateView.setOnClickListener(this);
        timeView.setOnClickListener(this);


        titleView = (TextView) contentView.findViewById(R.id.task_title);
        nameView = (TextView) contentView.findViewById(R.id.task_name);

        fillViews();
    }

    private void fillViews() {
        String plateNumber = mechanicData.plateNum;
        // Plates starting with "T" are shown as temporary plates
        if (plateNumber.startsWith("T")) {
            plateNumber = "临牌";
        }
        // The title embeds either the plate or the temporary-plate text; onClick later limits this
        // text to 30 characters after trimming.
        titleView.setText(String.format("尊敬的客户您好，您的爱车 %s 保养周期已临近。", plateNumber));

        // Two formatters split one instant into the date label and the time label; before
        // formatting, a stored expireTime of 0 is replaced by DateUtils.endOfDay() converted from
        // milliseconds to seconds.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        SimpleDateFormat format2 = new SimpleDateFormat("HH:mm", Locale.CHINA);

        // expireTime is kept in seconds
        mechanicData.expireTime = mechanicData.expireTime == 0 ? DateUtils.endOfDay().getTime() / 1000 : mechanicData.expireTime;
        // Multiplying by 1000 turns seconds into the millisecond long that format accepts; for
        // example, 3600 becomes 3600000 ms, shown in the device's default time zone.
        String dateText = format1.format(mechanicData.expireTime * 1000);
        dateView.setText(dateText);
        String timeText = format2.format(mechanicData.expireTime * 1000);
        timeView.setText(timeText);
        nameView.setText("车辆保养");
        // The remark is prefilled with the mileage through %s; the user may edit it, and submit
        // accepts at most 50 characters.
        remarkInput.setText(String.format("下次保养公里数：%s，请您按时对爱车进行保养。", mechanicData.mileage));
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
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_submit:
                // Checks run in the order title, name, remark; the first failure shows a
                // HintDialog and returns without submitting. Lengths are counted after trim, so a
                // 31-character title is rejected and a 30-character one passes.
                String title = this.titleView.getText().toString().trim();
                if (title.length() > 30) {
                    new HintDialog(activity, "回复标题不能超过30个字").show();
                    return;
                }
                String name = this.nameView.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    new HintDialog(activity, "预约项目名称不能为空").show();
                    return;
                }
                if (name.length() > 20) {
                    new HintDialog(activity, "预约项目名称不能超过20个字").show();
                    return;
                }
                String remark = this.remarkInput.getText().toString().trim();
                if (remark.length() > 50) {
                    new HintDialog(activity, "备注内容不能超过50个字").show();
                    return;
                }

                // Passes the shared model, including any expireTime the pickers changed.
                submitReminder(mechanicData, name, title, remark);
                break;
            case R.id.tips_date:
                Calendar cDate = Calendar.getInstance();
                // Seeds the picker from the stored seconds; the Calendar.MONTH value is passed
                // through unchanged, and onDateSet writes the month back into Calendar.MONTH.
                cDate.setTimeInMillis(mechanicData.expireTime * 1000);
                int year = cDate.get(Calendar.YEAR);
                int day = cDate.get(Calendar.DAY_OF_MONTH);
                int month = cDate.get(Calendar.MONTH);
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        this, year, month, day);
                dpd.setAccentColor(getActivity().getResources().getColor(R.color.qx_title_background));
                dpd.show(activity.getFragmentManager(), "DatePicker");
                break;
            case R.id.tips_time:
                Calendar cTime = Calendar.getInstance();
                cTime.setTimeInMillis(mechanicData.expireTime * 1000);
                int hour = cTime.get(Calendar.HOUR_OF_DAY);
                int minute = cTime.get(Calendar.MINUTE);
                // The final true asks for a 24-hour picker opened at the stored hour and minute.
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        RemindMechanicFragment.this,
                        hour,
                        minute,
                        true
                );
                tpd.setAccentColor(getActivity().getResources().getColor(R.color.qx_title_background));
                tpd.show(activity.getFragmentManager(), "TimePicker");
                break;
            default:
                break;
        }
    }

    private void submitReminder(MechanicModel mechanicData, String projectName, String title, String remark) {
        // Repeated taps are ignored while a request is pending.
        if (request != null) {
            return;
        }
        request = new RemindMechanicArriveThread(context, new RemindMechanicArriveThread.MechanicArriveListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(final Result result) {
                // Cleared first, so a failed submit can be retried; it is also cleared when the
                // activity is already finishing.
                request = null;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Posted to the UI thread because the toast, finish and error handling touch the
                // UI, whichever thread delivers the result.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only status 200 counts as success; any other code goes to handleError
                        // and the screen stays open.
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
        }, mechanicData, projectName, title, remark);
        // The request field is assigned before start, so the guard above already holds when the
        // work begins.
        request.start();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        Calendar cDate = Calendar.getInstance();
        // Starts from the stored instant and replaces only the year, month and day, so the time
        // survives; for example, a stored 18:45 moved to a new day stays at 18:45.
        cDate.setTimeInMillis(mechanicData.expireTime * 1000);
        cDate.set(Calendar.YEAR, year);
        cDate.set(Calendar.MONTH, month);
        cDate.set(Calendar.DAY_OF_MONTH, day);
        // Dividing by 1000 drops the milliseconds and keeps expireTime in whole seconds.
        mechanicData.expireTime = cDate.getTimeInMillis() / 1000;
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String dateText = format1.format(mechanicData.expireTime * 1000);
        dateView.setText(dateText);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hour, int minute, int second) {
        Calendar cTime = Calendar.getInstance();
        // Only the hour and minute change; the date and the seconds of the previous value are
        // kept, so picking 9 and 30 leaves the day as it was.
        cTime.setTimeInMillis(mechanicData.expireTime * 1000);
        cTime.set(Calendar.HOUR_OF_DAY, hour);
        cTime.set(Calendar.MINUTE, minute);
        mechanicData.expireTime = cTime.getTimeInMillis() / 1000;
        SimpleDateFormat format1 = new SimpleDateFormat("HH:mm", Locale.CHINA);
        String timeText = format1.format(mechanicData.expireTime * 1000);
        timeView.setText(timeText);
    }
}
