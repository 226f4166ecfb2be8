/*
 * Lists the payment entries of an order, each with its pay type name and formatted price, and
 * optionally a delete button. The adapter itself listens for clicks on every row's delete button.
 * Each bind stores the current item in the button's tag, and onClick reads it back and passes it
 * to the registered OnDeleteListener. The listener carries out the deletion and must update the
 * list and refresh the adapter. setDeletable switches the buttons for all rows.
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
import com.taltafen.mini.business.a.b.CouponPayParams;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;

public class PayOrderAdapter extends BaseAdapter implements View.OnClickListener {
    
    /**
     * Receives the item whose delete button was tapped.
     */
    public interface OnDeleteListener {
        public void onItemDelete(CouponPayParams item);
    }
    
    private ArrayList<CouponPayParams> items = null;
    /**
     * Read on each getView, so a change shows only after rows are redrawn, e.g. through
     * notifyDataSetChanged.
     */
    private boolean deletable = false;
    private OnDeleteListener deleteListener;
    
    class ViewHolder {
        CouponPayParams item;
        TextView nameView;
        TextView priceView;
        ImageView deleteButton;
    }
    
    private Context context;
    
    public PayOrderAdapter(Context context) {
        super();
        this.context = context;
        // Starts empty rather than null. setItems may later set null, which getCount handles.
        this.items  = new ArrayList<CouponPayParams>();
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
            CouponPayParams item = (CouponPayParams)v.getTag();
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
            convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_pay_order, null);
            holder = new ViewHolder();
            holder.nameView       = (TextView)convertView.findViewById(R.id.name);
            holder.priceView      = (TextView)convertView.findViewById(R.id.price);
            holder.deleteButton   = (ImageView)convertView.findViewById(R.id.btn_delete);
            // The listener is attached once at inflation. Recycled rows keep it, and only the
            // button's tag changes per bind.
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
        
        CouponPayParams item = this.items.get(position);
        holder.item = item;
        // Rebinding the tag on every call keeps the button pointing at the item now shown, not the
        // one the recycled row first held.
        holder.deleteButton.setTag(item);
        
        holder.nameView.setText(item.payType.name);
        // The price text comes from a string resource format, with the money value formatted by
        // CommonUtils.formatMoney as its argument.
        holder.priceView.setText(this.context.getString(R.string.auto_common_price_postfix, 
                CommonUtils.formatMoney(item.price)));
        
        return convertView;
    }

    /**
     * The list is held by reference, not copied; the caller refreshes the adapter after replacing
     * or changing it.
     */
    public void setItems(ArrayList<CouponPayParams> items) {
        this.items = items;
    }
}
