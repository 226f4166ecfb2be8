/*
 * Lists the project entries of an order, each showing name, count and price, with an optional
 * delete button per row. The adapter itself is the click listener for every delete button. getView
 * stores the bound item in the button's tag, and onClick reads it back and passes it to the
 * registered OnDeleteListener, which does the actual removal and refresh. setDeletable turns the
 * buttons on or off for every row at the next redraw. Already purchased entries get a fixed prefix
 * on their name.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.ParcelItem;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;

public class ProjectOrderAdapter extends BaseAdapter implements View.OnClickListener {
    
    /**
     * Receives the item whose delete button was tapped. The adapter does not change its list
     * itself.
     */
    public interface OnDeleteListener {
        public void onItemDelete(ParcelItem item);
    }
    
    private ArrayList<ParcelItem> items = null;
    /**
     * Read on each getView, so a change needs notifyDataSetChanged to show.
     */
    private boolean deletable = false;
    private OnDeleteListener deleteListener;
    
    class ViewHolder {
        ParcelItem item;
        TextView nameView;
        TextView countView;
        TextView priceView;
        ImageView deleteButton;
    }
    
    private Context context;
    
    public ProjectOrderAdapter(Context context) {
        super();
        this.context = context;
        // Starts empty rather than null. setItems may later set null, which getCount and getItemAt
        // handle.
        this.items  = new ArrayList<ParcelItem>();
    }
    
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
    
    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public void onClick(View v) {
        // A click is ignored when the button has no item tag yet or no listener is registered.
        if (v != null && v.getTag() != null) {
            ParcelItem item = (ParcelItem)v.getTag();
            if (this.deleteListener != null) {
                this.deleteListener.onItemDelete(item);
            }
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
        // The entry's own id is used as the row id.
        return this.items.get(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_project_order, null);
            holder = new ViewHolder();
            holder.nameView       = (TextView)convertView.findViewById(R.id.name);
            holder.countView      = (TextView)convertView.findViewById(R.id.count);
            holder.priceView      = (TextView)convertView.findViewById(R.id.price);
            holder.deleteButton   = (ImageView)convertView.findViewById(R.id.btn_delete);
            // The listener is attached once at inflation. Recycled rows keep it, and only the tag
            // changes per bind.
            holder.deleteButton.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // When not deletable the button is removed from the layout. When deletable it is shown.
        if (!this.deletable) {
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        
        ParcelItem item = this.items.get(position);
        holder.item = item;
        // Rebinding the tag on every call keeps the button pointing at the item now shown, not the
        // one the recycled row first held.
        holder.deleteButton.setTag(item);
        
        // Purchased entries get a fixed bracketed prefix before the project name; others show the
        // name alone.
        if (item.purchased) {
            holder.nameView.setText("[已购]" + item.project.name);
        } else {
            holder.nameView.setText(item.project.name);
        }
        // The count goes through CommonUtils.formatMoney, the same formatter used for the price.
        holder.countView.setText(CommonUtils.formatMoney(item.count));
        holder.priceView.setText(CommonUtils.formatMoney(item.price));
        
        return convertView;
    }

    /**
     * The list is held by reference; the caller refreshes the adapter after replacing or changing
     * it.
     */
    public void setItems(ArrayList<ParcelItem> items) {
        this.items = items;
    }
    
    /**
     * Returns null instead of throwing when no list is set or the position is past the end. A
     * negative position still throws.
     */
    public ParcelItem getItemAt(int position) {
        return (this.items != null && position < this.items.size()) ? this.items.get(position) : null;
    }
}
