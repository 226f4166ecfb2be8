/*
 * Plain BaseAdapter that lists pay types by name, with rows reused through a tag-held ViewHolder.
 * setItems only stores the list reference and does not notify the adapter itself, so redrawing is
 * left to the caller. getCount reports 0 for a null list. getItem, getItemId and getView index the
 * list directly, so they rely on positions below getCount.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.PackageBean;

import java.util.ArrayList;

public class PayTypeAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PackageBean> items = null;

    public PayTypeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the bean's own id rather than from its position.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when there is no view to reuse. Otherwise the holder stored
        // as the view's tag is reused, and both paths then rebind the name.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_pay_type, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.entry_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.item = items.get(position);
        holder.nameView.setText(holder.item.name.trim());

        return convertView;
    }

    public void setItems(ArrayList<PackageBean> items) {
        this.items = items;
    }

    /**
     * Unlike getItem, this returns null for a null list or a position at or past the end. For
     * example, position 3 on a 3-item list gives null.
     */
    public PackageBean getItemAt(int position) {
        return items != null && position < items.size() ? items.get(position) : null;
    }

    class ViewHolder {
        PackageBean item;
        TextView nameView;
    }
}
