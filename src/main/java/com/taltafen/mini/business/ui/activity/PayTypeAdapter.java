/*
 * Lists the available payment types by name, one row per type. setPayTypes supplies the list,
 * which is held by reference and not copied. getView recycles rows through a ViewHolder tag and
 * shows each name trimmed. getPayTypeAt gives a bounds-checked lookup for handling the user's
 * choice.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.model.PayTypeBean;

import java.util.ArrayList;

public class PayTypeAdapter extends BaseAdapter {
    /**
     * Null until setPayTypes is called; getCount reports zero meanwhile, but getItem and getItemId
     * do no null check.
     */
    private ArrayList<PayTypeBean> payTypes = null;
    
    class ViewHolder {
        PayTypeBean item;
        TextView nameView;
    }
    
    private Context context;
    
    public PayTypeAdapter(Context context) {
        super();
        this.context = context;
    }
    
    @Override
    public int getCount() {
        return (this.payTypes != null) ? this.payTypes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.payTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The pay type's inter_id serves as the row id, so ids follow the data rather than the
        // position.
        return this.payTypes.get(position).getInter_id();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_pay_type, null);
            holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.entry_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        PayTypeBean item = this.payTypes.get(position);
        holder.item = item;
        
        // Leading and trailing whitespace is trimmed from the name before display.
        holder.nameView.setText(item.getName().trim());
        
        return convertView;
    }

    public void setPayTypes(ArrayList<PayTypeBean> payTypes) {
        this.payTypes = payTypes;
    }
    
    public PayTypeBean getPayTypeAt(int position) {
        // Returns null instead of throwing when no list is set or the position is past the end. A
        // negative position still throws.
        return (this.payTypes != null && position < this.payTypes.size()) ? this.payTypes.get(position) : null;
    }
}
