/*
 * Records one maintenance entry for a vehicle and submits it through AddMechanicRecordTask. The
 * entry holds a service date, the current and next mileage, a next service date and a remark. The
 * plate and sequence numbers come from the launching intent. The service date starts as the
 * current time passed through DateRangeUtil.startOfDay, and the next service date starts three
 * months after that. Every later change to the next date goes through updateNextTime, which stores
 * it and redraws both the date and the cycle length measured from startTime. Submit checks the
 * mileage order and the date order, and a 200 response closes the screen.
 */
package com.taltafen.mini.business.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltafen.mini.R;
import com.taltafen.mini.business.request.AddMechanicRecordTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.AtMostGridView;
import com.taltafen.mini.response.ResponseAddMechanicRecord;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateRangeUtil;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.ProcessGuard;
import com.umeng.analytics.MobclickAgent;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddMechanicRecordActivity extends Activity implements View.OnClickListener {
    private static final String TAG = AddMechanicRecordActivity.class.getSimpleName();

    private Context context;

    private String plateNum;
    private long seqNum;

    /**
     * Service date in millis, passed through startOfDay in onCreate; the date picker later
     * replaces its year, month and day but keeps its other fields.
     */
    private long startTime;

    /**
     * Next service date; after onCreate it is only assigned in updateNextTime, so it always holds
     * a startOfDay value.
     */
    private long nextServiceTime;

    private TextView dateView;
    private EditText currKmInput;
    private EditText nextKmInput;

    private EditText remarkInput;

    private TextView nextTimeView;
    private TextView cycleDaysView;

    /**
     * Non-null while a submit request is in flight; submitRecord ignores new submits until
     * onResult clears it.
     */
    private AddMechanicRecordTask createTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        // Registered under TAG here and removed in onDestroy, so the two calls must stay paired.
        ProcessGuard.getInstance(context).addEntry(TAG);

        setContentView(R.layout.activity_add_mechanic_record);

        Intent intent = getIntent();
        // Without an intent the activity finishes before initViews, so none of the view fields are
        // assigned.
        if (intent == null) {
            finish();
        } else {
            plateNum = intent.getStringExtra("extra_plate_num");
            // A missing sequence extra defaults to 0 and is sent to the server as "0".
            seqNum = intent.getLongExtra("extra_seq_num", 0);

            startTime = System.currentTimeMillis();
            startTime = DateRangeUtil.startOfDay(startTime);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(DateRangeUtil.startOfDay(startTime));
            // Calendar.add clamps the day of the month, so day 31 plus three months that lands in
            // a 30-day month becomes day 30.
            calendar.add(Calendar.MONTH, 3);

            nextServiceTime = calendar.getTimeInMillis();

            initViews();
        }
    }

    private void initViews() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        dateView = (TextView) findViewById(R.id.date);
        dateView.setOnClickListener(this);

        currKmInput = (EditText) findViewById(R.id.curr_km);
        nextKmInput = (EditText) findViewById(R.id.next_km);

        remarkInput = (EditText) findViewById(R.id.remark);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Shows today from the clock; this is the same day that startTime was set to in onCreate.
        dateView.setText(dateFormat.format(new Date(System.currentTimeMillis())));

        nextTimeView = (TextView) findViewById(R.id.next_time);
        cycleDaysView = (TextView) findViewById(R.id.cycle_days);

        findViewById(R.id.next_time_container).setOnClickListener(this);

        findViewById(R.id.btn_submit).setOnClickListener(this);

        // Fills in the next date and the cycle text for the default three-month interval.
        updateNextTime(nextServiceTime);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ProcessGuard.getInstance(context).removeEntry(TAG);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.date:

                Calendar now = Calendar.getInstance();
                // The picker opens on the current service date, not on today.
                now.setTimeInMillis(startTime);

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar newDate = Calendar.getInstance();
                                // Starts from startTime, so hour and smaller fields keep the
                                // values startOfDay gave them and only the date changes.
                                newDate.setTimeInMillis(startTime);
                                newDate.set(Calendar.YEAR, year);
                                newDate.set(Calendar.MONTH, monthOfYear);
                                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                startTime = newDate.getTimeInMillis();
                                dateView.setText(dateFormat.format(new Date(newDate.getTimeInMillis())));
                                // Passes the unchanged next date only to redraw the cycle text; a
                                // new service date later than the next date is not corrected here
                                // but is refused at submit.
                                updateNextTime(nextServiceTime);
                            }
                        },
                        now.get(Calendar.YEAR), // Initial year selection
                        now.get(Calendar.MONTH), // Initial month selection
                        now.get(Calendar.DAY_OF_MONTH) // Initial day selection
                );
                datePickerDialog.setAccentColor(context.getResources().getColor(R.color.qx_title_background));
                datePickerDialog.show(getFragmentManager(), "DatePicker");

                break;

            case R.id.next_time_container:

                // The dialog reads startTime when it is built, so its preset options follow the
                // service date currently chosen.
                Dialog dialog = new CycleDialog(this);
                if (!isFinishing()) {
                    dialog.show();
                }

                break;

            case R.id.btn_submit:

                Float curr = 0f;
                Float next = 0f;

                // Empty or unparseable mileage stays 0, so two empty fields pass the mileage
                // check.
                try {
                    curr = Float.valueOf(currKmInput.getText().toString());
                } catch (Exception e) {
                }

                try {
                    next = Float.valueOf(nextKmInput.getText().toString());
                } catch (Exception e) {
                }

                // For example, current 12000 and next 11000 give -1000 and are refused; equal
                // values are allowed.
                if (next - curr < 0) {
                    CommonUtils.showToast(this, "保养里程不能小于进站里程", Toast.LENGTH_SHORT);
                    break;
                }

                String remark = remarkInput.getText().toString().trim();

                // Both values are normalized to the start of a day, so a next date on the same day
                // as the service date is refused.
                if (nextServiceTime <= startTime) {
                    CommonUtils.showToast(this, "下次保养日期应大于本次", Toast.LENGTH_SHORT);
                    break;
                }

                // Mileage is sent through String.valueOf(Float), so an input of 12000 is sent as
                // "12000.0".
                submitRecord(plateNum, String.valueOf(seqNum),
                        String.valueOf(curr), String.valueOf(next),
                        DateUtils.formatDate(startTime),
                        DateUtils.formatDate(nextServiceTime), remark);

                break;

            default:
                break;
        }
    }

    private void submitRecord(String plateNo, String seqNo, String currKm, String nextKm,
                              String startDate, String nextDate, String remark) {
        // Prevents a second request while one is running, for example after a double tap on
        // submit.
        if (createTask == null) {
            createTask = new AddMechanicRecordTask(context, new AddMechanicRecordTask.AddMechanicRecordCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, final ResponseAddMechanicRecord response) {
                    // Cleared before anything else so that a submit can be retried after an error
                    // response.
                    createTask = null;

                    if (!isFinishing()) {
                        // The UI work is posted with runOnUiThread because the callback is not
                        // assumed to run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == 200) {

                                    CommonUtils.showToast(AddMechanicRecordActivity.this, "录入成功", Toast.LENGTH_SHORT);
                                    finish();
                                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                } else {
                                    result.handleError(AddMechanicRecordActivity.this);
                                }
                            }
                        });
                    }
                }
            }, plateNo, seqNo, currKm, nextKm, startDate, nextDate, remark);

            createTask.start();
        }
    }

    /**
     * Splits a millisecond gap into 30-day months and leftover days. For example, 92 days gives
     * "(3个月2天)" and 60 days gives "(2个月)". Zero or a negative gap gives "()", because neither part
     * is greater than zero.
     */
    private String formatCycle(long millis) {
        // Integer division by the milliseconds in a day drops any partial day.
        int days = (int) (millis / 86400000L);
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        int months = days / 30;
        if (months > 0) {
            sb.append(String.format("%d个月", months));
        }

        int leftDays = days % 30;
        if (leftDays > 0) {
            sb.append(String.format("%d天", leftDays));
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * Dialog for choosing the next service date, either from a grid of preset cycles or, through
     * btn_right, from a date picker.
     */
    private class CycleDialog extends Dialog implements View.OnClickListener {

        private CycleAdapter adapter;
        private AtMostGridView gridView;

        public CycleDialog(Context context) {
            super(context, R.style.BaseDialog);

            setContentView(R.layout.dialog_choose_cycle);

            setCancelable(false);
            setCanceledOnTouchOutside(true);

            // The presets are built from startTime plus these four values; the first one matches
            // the three-month default set in onCreate.
            adapter = new CycleAdapter(context, startTime, new int[]{3, 6, 9, 12});

            gridView = (AtMostGridView) findViewById(R.id.grid);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismiss();
                    // The chosen preset time goes through updateNextTime, which normalizes it and
                    // refreshes both text views.
                    updateNextTime(adapter.getItemAt(position).timeMillis);
                }
            });

            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.btn_right:

                    // Closes this dialog before the date picker is shown in its place.
                    dismiss();

                    Calendar now = Calendar.getInstance();
                    // Falls back to the current time if the next date is 0; onCreate normally sets
                    // it, so the picker opens on the stored next date.
                    now.setTimeInMillis(nextServiceTime == 0 ? System.currentTimeMillis() : nextServiceTime);

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    Calendar newDate = Calendar.getInstance();
                                    // Starting from nextServiceTime keeps its time-of-day fields,
                                    // and updateNextTime normalizes the result again in any case.
                                    newDate.setTimeInMillis(nextServiceTime);
                                    newDate.set(Calendar.YEAR, year);
                                    newDate.set(Calendar.MONTH, monthOfYear);
                                    newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                    updateNextTime(newDate.getTimeInMillis());
                                }
                            },
                            now.get(Calendar.YEAR), // Initial year selection
                            now.get(Calendar.MONTH), // Initial month selection
                            now.get(Calendar.DAY_OF_MONTH) // Initial day selection
                    );
                    datePickerDialog.setAccentColor(context.getResources().getColor(R.color.qx_title_background));
                    datePickerDialog.show(getFragmentManager(), "DatePicker");

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Normalizes the given time to the start of its day, stores it as the next service date, and
     * shows it with the cycle length since the service date.
     */
    private void updateNextTime(long nextTime) {
        nextServiceTime = DateRangeUtil.startOfDay(nextTime);

        // startTime is normally already a start-of-day value; normalizing it again keeps the
        // difference a whole number of days.
        long start = DateRangeUtil.startOfDay(startTime);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        nextTimeView.setText(dateFormat.format(nextServiceTime));
        // For example, a next date 90 days after the service date shows "(3个月)".
        cycleDaysView.setText(formatCycle(nextServiceTime - start));
    }
}
