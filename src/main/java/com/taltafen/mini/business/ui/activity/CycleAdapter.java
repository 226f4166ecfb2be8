/*
 * Builds the reminder-cycle choices. Each choice is a number of months added to a base time and is
 * shown as a label plus the resulting date. The constructor computes every entry once from the
 * base time and the array of month offsets, keeping their order, so getView only binds precomputed
 * strings. A zero offset is the no-reminder choice: it keeps the base time and shows fixed
 * placeholder text. Callers read the chosen entry's timeMillis through getItemAt.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.util.DateRangeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CycleAdapter extends BaseAdapter {

    public class CycleItem {
        public String label;
        public String date;
        /**
         * Target time in epoch milliseconds: the normalised base plus the month offset, or the
         * base itself for a zero offset.
         */
        public long   timeMillis;
        
        /**
         * Strings start empty rather than null, so binding never passes null to a text view.
         */
        public CycleItem() {
            this.label = "";
            this.date  = "";
        }
    }

    private Context context;
    private ArrayList<CycleItem> items;
    
    /**
     * values holds one month offset per row. An empty array gives an empty list; a null array
     * throws.
     */
    public CycleAdapter(Context context, long timeMillis, int[] values) {
        this.context = context;
        this.items  = new ArrayList<CycleItem>();
        // Uses the default locale and time zone. A new instance is made per construction because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        
        for (int i = 0; i < values.length; ++i) {
            int value = values[i];
            CycleItem item = new CycleItem();
            if (0 != value) {
                Calendar cal = Calendar.getInstance();
                // The base is normalised by DateRangeUtil.toTimeMillis before Calendar adds whole
                // calendar months. Calendar clamps the day, so a base on the 31st plus one month
                // lands on the last day of a shorter month.
                cal.setTimeInMillis(DateRangeUtil.toTimeMillis(timeMillis));
                cal.add(Calendar.MONTH, value);
                item.timeMillis = cal.getTimeInMillis();
                // The label is the offset followed by a fixed suffix, e.g. a value of 3 gives
                // "3个月".
                item.label      = String.format("%d个月", value);
                item.date       = DATE_FORMAT.format(item.timeMillis);
            } else {
              // Same normalised base time as the other rows, with fixed text in place of a label
              // and a date.
              item.timeMillis = DateRangeUtil.toTimeMillis(timeMillis);
              item.label      = "不提醒";
              item.date       = "无";
            }
            this.items.add(item);
        }
    }
    
    @Override
    public int getCount() {
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    class ViewHolder {
        CycleItem  item;
        TextView   labelView;
        TextView   dateView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.grad_item_cycle, null);
            holder = new ViewHolder();
            holder.labelView = (TextView)convertView.findViewById(R.id.label);
            holder.dateView  = (TextView)convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        CycleItem item = this.items.get(position);
        holder.item = item;
        
        holder.labelView.setText(item.label);
        holder.dateView.setText(item.date);
        
        return convertView;
    }

    /**
     * Typed accessor used to read the selected cycle. It throws for a position outside the list.
     */
    public CycleItem getItemAt(int position) {
        return this.items.get(position);
    }
}
