/*
 * Drives a row of five period options (today, yesterday, last 7 days, this month and custom) and
 * reports the chosen range in milliseconds to a BaseAsyncTask listener through onResult. bindViews
 * must run first: it collects the option views in order, highlights this month, computes the four
 * preset ranges and attaches the click handlers. The first four options report their precomputed
 * range at once. The fifth opens PeriodDialog, whose pickers edit a start and an end and whose
 * done button checks them, highlights the custom option and reports.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.DateUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PeriodSelector {

    /**
     * 3 matches the this-month option that bindViews highlights.
     */
    public int selectedIndex = 3; // 默认选择本月
    private Activity activity;
    private PeriodDialog periodDialog;
    private Context context;
    private List<TextView> optionViews = new ArrayList<>();
    /**
     * May be null, in which case a selection only changes the highlight and nothing is reported.
     */
    private BaseAsyncTask listener;
    /**
     * Each entry is {start, end} in milliseconds; entries 0 to 3 match the first four option
     * views, and the custom option has no entry.
     */
    private List<long[]> dayRanges; // 日期列表，索引与 optionViews 对应，除了最后一项

    public PeriodSelector(Activity act, BaseAsyncTask ll) {
        this.activity = act;
        context = InitApp.getAppContext();
        listener = ll;
    }

    /**
     * The ranges are computed once, at call time, so they reflect the day bindViews ran rather
     * than the day of the click.
     */
    public void initRanges() {
        dayRanges = new ArrayList<>();
        dayRanges.add(new long[] {
                DateUtils.startOfDay().getTime(), DateUtils.endOfDay().getTime()}
        );
        dayRanges.add(new long[] {
                DateUtils.startOfYesterday().getTime(), DateUtils.endOfYesterday().getTime()}
        );

        // This range runs from startOfLastWeek to the end of today.
        dayRanges.add(new long[] {
                DateUtils.startOfLastWeek().getTime(), DateUtils.endOfDay().getTime()}
        );

        dayRanges.add(new long[] {
                DateUtils.startOfCurrentMonth().getTime(), DateUtils.endOfDay().getTime()}
        );
    }

    /**
     * Each listener captures its own index in a final copy, since the loop variable cannot be used
     * inside the anonymous class.
     */
    public void bindClicks() {
        for (int i = 0; i < optionViews.size(); i++) {
            final int index = i;
            optionViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With five views, indexes 0 to 3 take this branch and report dayRanges entry
                    // index; for example, tapping yesterday sends yesterday's start and end.
                    if (index < optionViews.size() - 1) {
                        selectOption(index);
                        if (listener != null) {
                            listener.onResult(dayRanges.get(index)[0], (dayRanges.get(index)[1]));
                        }
                    } else if (index == 4) { // 打开自定义对话框
                        if (periodDialog == null) {
                            periodDialog = new PeriodDialog(activity, listener);
                        }

                        periodDialog.setRange(
                                dayRanges.get(0)[0], dayRanges.get(0)[1]
                        );

                        // show is skipped while the activity is finishing or the dialog is already
                        // on screen.
                        if (!activity.isFinishing() && !periodDialog.isShowing()) {
                            periodDialog.show();
                        }
                    }
                    // Set for every tapped option, including the custom one before its dialog is
                    // confirmed.
                    selectedIndex = index;
                }
            });
        }
    }

    private void selectOption(int index) {
        // 置空所有其它选项，选中当前选项
        for (int i = 0; i < optionViews.size(); i++) {
            optionViews.get(i).setBackgroundResource(android.R.color.transparent);
            optionViews.get(i).setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        // Index 0 gets the left-edge drawable, the last index the right-edge one, and those in
        // between plain blue. For example, with five views index 3 is plain blue and index 4 uses
        // the right drawable.
        if (index > 0 && index < optionViews.size() - 1) {
            optionViews.get(index).setBackgroundResource(R.color.blue);
            optionViews.get(index).setTextColor(ContextCompat.getColor(context, R.color.white));
        } else if (index == 0) {
            optionViews.get(index).setBackgroundResource(R.drawable.view_blue_left);
            optionViews.get(index).setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            optionViews.get(index).setBackgroundResource(R.drawable.view_blue_right);
            optionViews.get(index).setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        selectedIndex = index;
    }

    public void bindViews(View view) {
        // Clearing first keeps a repeated bind from adding the views twice and shifting the
        // indexes that dayRanges and bindClicks rely on.
        optionViews.clear();
        optionViews.add((TextView)view.findViewById(R.id.select_today));
        optionViews.add((TextView)view.findViewById(R.id.select_yesterday));
        TextView siv3 = (TextView)view.findViewById(R.id.select_this_week);
        siv3.setText("近7天");
        optionViews.add(siv3);
        optionViews.add((TextView)view.findViewById(R.id.select_this_mouth));
        optionViews.add((TextView)view.findViewById(R.id.select_custom));
        selectOption(3);
        // initRanges must come before any click is possible, as the preset handlers and the custom
        // option read dayRanges.
        initRanges();
        bindClicks();
    }

    /**
     * The pickers change only the date part of the stored start and end, and the done button
     * checks the pair and reports it.
     */
    public class PeriodDialog extends Dialog implements View.OnClickListener  {

        private BaseAsyncTask listener;
        /**
         * Set by setRange before the first show and then updated by the pickers.
         */
        private long startMillis; private long endMillis;
        private TextView startDateView; private TextView endDateView;
        private Activity activity;

        public PeriodDialog(Activity act, BaseAsyncTask ll) {
            super(act, R.style.BaseDialog);
            activity = act;
            listener = ll;
            setContentView(R.layout.dialog_ticket_period);
            setCancelable(true);
            setCanceledOnTouchOutside(true);

            startDateView = (TextView)findViewById(R.id.start_date);
            endDateView = (TextView)findViewById(R.id.end_date);

            final View startDateLayout = findViewById(R.id.start_timestamp_container);
            startDateLayout.setOnClickListener(this);

            final View endDateLayout = findViewById(R.id.end_timestamp_container);
            endDateLayout.setOnClickListener(this);

            final View doneButton = findViewById(R.id.btn_right);
            doneButton.setOnClickListener(this);
        }

        public void setRange(long startMillis, long endMillis) {
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            startDateView.setText(DateUtils.formatDateDash(this.startMillis));
            endDateView.setText(DateUtils.formatDateDash(this.endMillis));
        }

        /**
         * Dispatches on the id of the clicked container or button; any other id does nothing.
         */
        @Override
        public void onClick(View v) {
            if(v == null){
                return;
            }
            int resId = v.getId();
            switch (resId) {
                case R.id.start_timestamp_container: {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(startMillis);
                    final DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int month, int day) {

                            // Only year, month and day are replaced, so the previous start's time
                            // of day survives; a start seeded at the start of today keeps that
                            // time on the picked date.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(startMillis);
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);
                            startMillis = calendar.getTimeInMillis();

                            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
                            startDateView.setText(ft.format(startMillis));
                        }

                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    dpd.setAccentColor(InitApp.getAppContext().getResources().getColor(R.color.qx_title_background));
                    dpd.show(activity.getFragmentManager(), "DatePicker");
                } break;

                case R.id.end_timestamp_container: {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(endMillis);
                    final DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int month, int day) {

                            // The end gets the same date-only update, so an end seeded from the
                            // end of today keeps that time and the picked end day is covered.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(endMillis);
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);
                            endMillis = calendar.getTimeInMillis();

                            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
                            endDateView.setText(ft.format(endMillis));
                        }

                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    dpd.setAccentColor(InitApp.getAppContext().getResources().getColor(R.color.qx_title_background));
                    dpd.show(activity.getFragmentManager(), "DatePicker");
                } break;

                case R.id.btn_right: {
                    // A start later than the end is rejected with a centred toast and the dialog
                    // stays open; equal values pass.
                    if (startMillis > endMillis) {
                        Toast toast = Toast.makeText(
                                context, "截止日期必须大于开始日期", Toast.LENGTH_SHORT
                        );
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        // Marks the custom option and reports the pair, and only then closes the
                        // dialog.
                        selectOption(optionViews.size() - 1); // 选择最后一项，也就是自定义
                        if (listener != null) {
                            listener.onResult(startMillis, endMillis);
                        }
                        dismiss();
                    }

                } break;
            }
        }

    }

}
