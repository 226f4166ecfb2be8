/*
 * Binds each LogItem to a list row, filling a date, a time and the content text;
 * DelegatingListAdapter calls convert once per row with that row's view holder.
 */
package com.taltafen.mini.main.ui.fragment;

import android.content.Context;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.http.LogItem;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class ReportAdapter extends DelegatingListAdapter<LogItem> {

    public ReportAdapter(Context context, List<LogItem> data, int viewResource) {
        super(context, data, viewResource);
    }

    @Override
    public void convert(ViewHolder viewHolder, LogItem logItem) {
        TextView dayText = (TextView) viewHolder.findView(R.id.day);
        TextView timeText = (TextView) viewHolder.findView(R.id.time);
        TextView contentText = (TextView) viewHolder.findView(R.id.content);

        // The timestamp is in seconds and DateUtils takes milliseconds; the 1000L makes the
        // product long, so 1500000000 becomes 1500000000000 without int overflow.
        long timeMills = logItem.getReport_timestamp() * 1000L;
        dayText.setText(DateUtils.formatDateDash(timeMills));
        timeText.setText(DateUtils.formatTime(timeMills));

        contentText.setText(logItem.getContent());
    }
}
