/*
 * Binds member records to list rows with name, extra-info and money text, and is used by
 * VipListFragment's member list. The owner passes the list through setMembers and then calls
 * notifyDataSetChanged. getView recycles rows through a ViewHolder held in the row's tag.
 * getMember maps a clicked list position to a record, or to null when the position is outside the
 * list.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;

public class MemberListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null until setMembers; getCount then returns 0, so no rows are asked for.
     */
    private ArrayList<MemberInfo2> items = null;

    public MemberListAdapter(Context c) {
        this.context = c;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent view, so the list's layout params are not applied here.
            convertView = inflater.inflate(R.layout.list_item_member, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.extraView = (TextView) convertView.findViewById(R.id.extra_info);
            holder.moneyView = (TextView) convertView.findViewById(R.id.money);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int index = position;
        MemberInfo2 item = items.get(index);
        holder.member = item;

        if (item.showPlate) {
            holder.nameView.setText(item.categoryName + " | " + item.cardNum);
            // An empty or null plate takes the name-only branch. Otherwise the prefix test below
            // is case-sensitive, so "T88" gets the fixed label while "t88" is shown as typed.
            if (!TextUtils.isEmpty(item.plateNumber)) {
                // plate numbers starting with "T" are temporary plates
                String num = item.plateNumber.startsWith("T") ? "临牌" : item.plateNumber;
                holder.extraView.setText(item.name + "\n" + num);
            } else {
                holder.extraView.setText(item.name);
            }
            // Cleared because a recycled row may still hold a balance left by a non-plate record.
            holder.moneyView.setText("");
        } else {
            holder.nameView.setText(item.cardNum);
            holder.extraView.setText(item.categoryName + " | " + item.name);
            // The balance gets a yuan sign in front, and its digits are whatever
            // CommonUtils.formatMoney returns for remaining.
            holder.moneyView.setText("￥" + CommonUtils.formatMoney(item.remaining));
        }
        return convertView;
    }

    public void setMembers(ArrayList<MemberInfo2> items) {
        this.items = items;
    }

    public MemberInfo2 getMember(int position) {
        // Null when no list is set or position is at or past its size. In VipListFragment the
        // load-more footer sits at position size, so a tap on it ends up here as null.
        final MemberInfo2 item = items != null && position < items.size() ? items.get(position) :
                null;
        return item;
    }


    /**
     * Held in each row's tag so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView nameView;
        TextView extraView;
        TextView moneyView;
        MemberInfo2 member;
    }

}
