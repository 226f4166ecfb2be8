/*
 * Lists coupon records, one row per coupon with its title, price and expiry date. The list arrives
 * later through setCoupons and is held by reference, so the caller keeps ownership and must call
 * notifyDataSetChanged after changing it. getView recycles rows through a ViewHolder tag and
 * formats each coupon's fields for display. getCoupon gives a bounds-checked lookup for click
 * handling.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CouponData;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;

import java.util.ArrayList;

public class CouponAdapter extends BaseAdapter {
    /**
     * Null until setCoupons is called. getCount reports zero meanwhile, but getItem and getItemId
     * do no null check.
     */
    private ArrayList<CouponData> coupons = null;
    
    class ViewHolder {
        CouponData coupon;
        TextView titleView;
        TextView hintView;
        TextView contentView;
    }
    
    private Context context;
    
    public CouponAdapter(Context context) {
        super();
        this.context = context;
    }
    
    @Override
    public int getCount() {
        return (this.coupons != null) ? this.coupons.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The coupon's own id is used, so ids follow the data rather than the row position.
        return this.coupons.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CouponAdapter.ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_coupon, null);
            holder = new CouponAdapter.ViewHolder();
            holder.titleView   = (TextView)convertView.findViewById(R.id.title);
            holder.hintView    = (TextView)convertView.findViewById(R.id.hint);
            holder.contentView = (TextView)convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (CouponAdapter.ViewHolder)convertView.getTag();
        }
        
        CouponData coupon = this.coupons.get(position);
        holder.coupon = coupon;
        
        holder.titleView.setText(coupon.getTitle().trim());
        // The money symbol is prefixed to the amount formatted by CommonUtils.formatMoney.
        holder.hintView.setText("￥" + CommonUtils.formatMoney(coupon.getPrice()));
        // The expiry timestamp is in seconds and is scaled to milliseconds. The 1000L literal
        // forces long math, so large values can't overflow int.
        holder.contentView.setText(DateUtils.formatDateDash(1000L * coupon.getExpire_timestamp()));
        
        return convertView;
    }
    
    public void setCoupons(ArrayList<CouponData> coupons) {
        this.coupons = coupons;
    }
    
    public CouponData getCoupon(int position) {
        // Returns null instead of throwing when no list is set or the position is past the end. A
        // negative position still throws.
        return (this.coupons != null && position < this.coupons.size()) 
                ? this.coupons.get(position)
                : null;
    }
}
