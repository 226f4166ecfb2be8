/*
 * Shows purchased projects, each row giving the trimmed project name and the remaining amount
 * formatted as money. The list starts null and is supplied by setItems, which only stores the
 * reference, so the view updates after notifyDataSetChanged is called. Row ids come from each
 * item's id field, not from its position.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.PurchaseProject;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;

/**
 * 购买项目列表适配器
 *
 */
public class PurchaseProjectAdapter extends BaseAdapter {
    private ArrayList<PurchaseProject> items;
    private Context context;

    public PurchaseProjectAdapter(Context context) {
        this.context = context;
        items = null;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view asks for no rows before setItems is called.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PurchaseHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_purchase_project, null);
            holder = new PurchaseHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.remainingView = (TextView) convertView.findViewById(R.id.remaining);
            convertView.setTag(holder);
        } else {
            holder = (PurchaseHolder) convertView.getTag();
        }

        holder.item = items.get(position);
        // Leading and trailing whitespace in the project name is removed for display.
        holder.nameView.setText(holder.item.project.name.trim());
        holder.remainingView.setText(CommonUtils.formatMoney(holder.item.remaining));

        return convertView;
    }

    class PurchaseHolder {
        TextView nameView;
        TextView remainingView;
        PurchaseProject item;
    }

    public void setItems(ArrayList<PurchaseProject> items) {
        this.items = items;
    }

    public PurchaseProject getPurchaseProject(int position) {
        // Returns null while no list is set, or when the position is at or past its end.
        if (items != null && position < items.size()) {
            return items.get(position);
        }
        return null;
    }
}
