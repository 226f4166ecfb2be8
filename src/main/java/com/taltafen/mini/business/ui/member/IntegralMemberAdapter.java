/*
 * Adapts a list of CarMember objects to rows showing a name line, optional owner details and a
 * score. It reuses row views through a ViewHolder kept in each view's tag. The list is supplied
 * from outside with setItems and used as given, so callers must call notifyDataSetChanged
 * afterwards. With no list set, getCount reports zero rows.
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
import com.taltafen.mini.business.a.b.CarMember;

import java.util.ArrayList;

public class IntegralMemberAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<CarMember> items = null;

    public IntegralMemberAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Throws when no list has been set or the position is out of range. getItemAt is the
        // variant that returns null instead.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_integral_member, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.extraView = (TextView) convertView.findViewById(R.id.extra_info);
            viewHolder.scoreView = (TextView) convertView.findViewById(R.id.score);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.member = this.items.get(position);
        // A plate starting with "T" shows only the fixed label. Any other plate is joined to the
        // card number: plate X with card 7 gives "X-7".
        viewHolder.nameView.setText(viewHolder.member.getCar().getPlatenum().startsWith("T")
                ? "临牌" : viewHolder.member.getCar().getPlatenum()
                + "-" + viewHolder.member.getMember().getCard_num());
        // The owner name and phone are each added only when non-empty, with a newline between them
        // only when both are present. With neither, the extra line is hidden.
        String extraString = "";
        if (!TextUtils.isEmpty(viewHolder.member.getCar().getOwner_name())) {
            extraString += "车主姓名：" + viewHolder.member.getCar().getOwner_name();
        }

        if (!TextUtils.isEmpty(viewHolder.member.getCar().getOwner_phone())) {
            if (!TextUtils.isEmpty(viewHolder.member.getCar().getOwner_name())) {
                extraString += "\n";
            }
            extraString += "车主手机：" + viewHolder.member.getCar().getOwner_phone();

        }
        viewHolder.extraView.setText(extraString);
        viewHolder.extraView.setVisibility(
                TextUtils.isEmpty(extraString) ? View.GONE : View.VISIBLE);
        viewHolder.scoreView.setText(String.valueOf(viewHolder.member.getMember().getScore()));
        return convertView;
    }

    class ViewHolder {
        CarMember member;
        TextView nameView;
        TextView extraView;
        TextView scoreView;
    }

    public void setItems(ArrayList<CarMember> items) {
        this.items = items;
    }

    public CarMember getItemAt(int position) {
        // Returns null when no list is set or when the position is at or past its size, for
        // example the load-more footer row in IntegralMemberFragment. Negative positions are not
        // checked.
        return items != null && position < items.size() ? items.get(position) : null;
    }
}
