/*
 * Shows a service-cycle reminder form for one vehicle project and sends it with
 * RemindProjectCycleTask. onAttach decodes a ProjectCycleTask from the host activity's intent, and
 * bindViews wires the listeners and calls fillViews to show the plate, the project name and the
 * reminder date and time. The date and time pickers update projectData.expireTime, held in
 * seconds, and submit sends that same object after length checks. At most one request runs at a
 * time; a 200 result closes the activity, and 599 gets its own toast.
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
import com.taltafen.mini.b.model.ProjectCycleTask;
import com.taltafen.mini.b.request.RemindProjectCycleTask;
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

public class RemindProjectFragment extends BaseFragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Application context handed to the request; the activity field is kept for dialogs, toasts
     * and finishing.
     */
    private Context context;
    private Activity activity;
    private ActionBar actionBar;
    private static final String TAG = RemindProjectFragment.class.getSimpleName();

    private TextView dateView;
    private TextView timeView;
    private Button submitButton;
    private TextView titleView;
    private TextView nameView;
    public EditText remarkInput;

    /**
     * Acts as the in-flight marker: submitReminder does nothing while it is set, and onResult
     * resets it.
     */
    private RemindProjectCycleTask request;
    /**
     * Built when the field is declared, so fillViews has an object to read even if the intent is
     * null.
     */
    private ProjectCycleTask projectData = new ProjectCycleTask();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        Intent data = this.activity.getIntent();
        if (data != null) {
            // The extra holds raw Parcel bytes, which are decoded by hand into projectData.
            byte[] bytes = data.getByteArrayExtra("extra_data");
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // Rewinds after unmarshall, which leaves the position at the end; readFromParcel would
            // otherwise start past the data.
            parcel.setDataPosition(0);
            projectData.readFromParcel(parcel);
            // Gives the obtained Parcel back to the pool after the model has read from it.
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
        View view = inflater.inflate(R.layout.fragment_remind_project, container, false);
        // bindViews reads projectData through fillViews, which depends on onAttach having run
        // first.
        bindViews(view);
        // If BaseFragment already flagged the fragment visible, onShow is replayed once the view
        // exists.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Reset before super so that the view is not treated as alive after this point.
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
        // The back button finishes the host activity with the left-to-right slide also used after
        // a successful submit.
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
        // The submit button and both picker labels share this fragment as listener and are told
        // apart by id in onClick.
        submitButton.setOnClickListener(this);
        dateView.setOnClickListener(this);
        timeView.setOnClickListener(this);


        titleView = (TextView) contentView.findViewById(R.id.task_title);
        // Unlike the mechanic form, the name comes from the project_name view and is filled from
        // the decoded model.
        nameView = (TextView) contentView.findViewById(R.id.project_name);

        fillViews();
    }

    private void fillViews() {
        String plateNumber = projectData.plateNum;
        // Plates starting with "T" are shown as temporary plates
        if (plateNumber.startsWith("T")) {
            plateNumber = "临牌";
        }
        // The plate or the temporary-plate text goes into the title, which submit limits to 30
        // trimmed characters.
        titleView.setText(String.format("尊敬的客户您好，您的爱车 %s 服务周期已临近。", plateNumber));

        // Both formatters read the same instant; an expireTime of 0 is first defaulted to
        // DateUtils.endOfDay() divided by 1000 to get seconds.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        SimpleDateFormat format2 = new SimpleDateFormat("HH:mm", Locale.CHINA);

        // expireTime is kept in seconds
        projectData.expireTime = projectData.expireTime == 0 ? DateUtils.endOfDay().getTime() / 1000 : projectData.expireTime;
        // Seconds times 1000 gives the milliseconds format expects; for example, 7200 becomes
        // 7200000 ms, rendered in the default time zone.
        String dateText = format1.format(projectData.expireTime * 1000);
        dateView.setText(dateText);
        String timeText = format2.format(projectData.expireTime * 1000);
        timeView.setText(timeText);
        // The project name comes from the model and is made non-focusable, so it cannot take input
        // focus.
        nameView.setText(projectData.projectName);
        nameView.setFocusable(false);
        nameView.setFocusableInTouchMode(false);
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
                // Only the title and the remark are checked here, each after trim: more than 30 or
                // more than 50 characters shows a HintDialog and stops the submit.
                String title = this.titleView.getText().toString().trim();
                if (title.length() > 30) {
                    new HintDialog(activity, "回复标题不能超过30个字").show();
                    return;
                }
                String remark = this.remarkInput.getText().toString().trim();
                if (remark.length() > 50) {
                    new HintDialog(activity, "备注内容不能超过50个字").show();
                    return;
                }

                // The name is not passed separately; the request receives the whole projectData,
                // including any picked expireTime.
                submitReminder(projectData, title, remark);
                break;
            case R.id.tips_date:
                Calendar cDate = Calendar.getInstance();
                // The picker opens on the stored date; Calendar.MONTH goes in as is, and onDateSet
                // stores the month back into Calendar.MONTH.
                cDate.setTimeInMillis(projectData.expireTime * 1000);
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
                cTime.setTimeInMillis(projectData.expireTime * 1000);
                int hour = cTime.get(Calendar.HOUR_OF_DAY);
                int minute = cTime.get(Calendar.MINUTE);
                // true selects the 24-hour picker, seeded with the stored hour and minute.
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        RemindProjectFragment.this,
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

    private void submitReminder(ProjectCycleTask projectData, String title, String remark) {
        // A second tap while the first request is pending is dropped.
        if (request != null) {
            return;
        }
        request = new RemindProjectCycleTask(context, new RemindProjectCycleTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(final Result result) {
                // Reset before the finishing check so a later tap can submit again after a
                // failure.
                request = null;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // The toast, finish and error handling are moved onto the UI thread, whichever
                // thread calls onResult.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 200 closes the form; 599 shows a toast about a limit of five replies and
                        // keeps the form open; any other code is passed to handleError.
                        if (result.statusCode == 200) {
                            CommonUtils.showToast(activity, "提醒成功");
                            activity.finish();
                            activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        } else if (result.statusCode == 599){
                            CommonUtils.showToast(activity, "回复次数不能超过五次");
                        }else{
                            result.handleError(activity);
                        }
                    }
                });
            }
        }, projectData, title, remark);
        // request is already assigned when start runs, so the duplicate guard is in place from the
        // first moment.
        request.start();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        Calendar cDate = Calendar.getInstance();
        // Keeps the stored time of day and replaces only the calendar date; for example, 09:15
        // stays 09:15 on the newly chosen day.
        cDate.setTimeInMillis(projectData.expireTime * 1000);
        cDate.set(Calendar.YEAR, year);
        cDate.set(Calendar.MONTH, month);
        cDate.set(Calendar.DAY_OF_MONTH, day);
        // Integer division keeps expireTime in whole seconds, dropping any milliseconds.
        projectData.expireTime = cDate.getTimeInMillis() / 1000;
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String dateText = format1.format(projectData.expireTime * 1000);
        dateView.setText(dateText);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hour, int minute, int second) {
        Calendar cTime = Calendar.getInstance();
        // Only HOUR_OF_DAY and MINUTE are set, so the chosen date and the previous seconds carry
        // over into the new expireTime.
        cTime.setTimeInMillis(projectData.expireTime * 1000);
        cTime.set(Calendar.HOUR_OF_DAY, hour);
        cTime.set(Calendar.MINUTE, minute);
        projectData.expireTime = cTime.getTimeInMillis() / 1000;
        SimpleDateFormat format1 = new SimpleDateFormat("HH:mm", Locale.CHINA);
        String timeText = format1.format(projectData.expireTime * 1000);
        timeView.setText(timeText);
    }
}
