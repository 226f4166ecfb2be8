/*
 * Binds member records to list rows that show a name line and an extra-info line, for a list where
 * one member is picked. The owner hands the list in with setMembers and must then ask the list to
 * redraw. getView reuses recycled rows through a ViewHolder kept in the row's tag, and getMember
 * turns a clicked position into a record or null.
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

import java.util.ArrayList;

public class MemberBindAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null until setMembers is called; getCount reports 0 in that state, so the list asks for no
     * rows.
     */
    private ArrayList<MemberInfo2> items = null;

    public MemberBindAdapter(Context c) {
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
            // Inflated with no parent, so the list's layout params are not applied at inflate
            // time.
            convertView = inflater.inflate(R.layout.list_item_member_bind_we_chat, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.extraView = (TextView) convertView.findViewById(R.id.extra_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int index = position;
        MemberInfo2 item = items.get(index);
        holder.member = item;

        // With showPlate the first line is "category | card" and the second is the name, plus the
        // plate on a new line when one is set. Without it the card number leads and "category |
        // name" follows, e.g. category "Gold" and card "8801" with no plate give "Gold | 8801"
        // over the name.
        if (item.showPlate) {
            holder.nameView.setText(item.categoryName + " | " + item.cardNum);
            if (!TextUtils.isEmpty(item.plateNumber)) {
                holder.extraView.setText(item.name + "\n" + item.plateNumber);
            } else {
                holder.extraView.setText(item.name);
            }
        } else {
            holder.nameView.setText(item.cardNum);
            holder.extraView.setText(item.categoryName + " | " + item.name);
        }
        return convertView;
    }

    public void setMembers(ArrayList<MemberInfo2> items) {
        // Keeps the caller's list by reference; any change to it shows only after
        // notifyDataSetChanged.
        this.items = items;
    }

    public MemberInfo2 getMember(int position) {
        // Gives null instead of throwing when no list is set or the position is at or past the
        // end.
        final MemberInfo2 item = items != null && position < items.size() ? items.get(position) :
                null;
        return item;
    }


    /**
     * Stored on each row view with setTag; member records which record the row shows now.
     */
    class ViewHolder {
        TextView nameView;
        TextView extraView;
        MemberInfo2 member;
    }

}
