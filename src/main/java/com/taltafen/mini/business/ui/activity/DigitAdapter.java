/*
 * Presents the ten digits 0 through 9 as selectable cells, using Province objects as plain holders
 * for a name. The constructor fills the list once in ascending order, so position equals the
 * digit's value. getView recycles cells through a ViewHolder tag and writes each name into the
 * number view. Callers read the picked entry through getDigitAt.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.Province;

import java.util.ArrayList;

public class DigitAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Province> digits;
    
    public DigitAdapter(Context context) {
        this.context = context;
        this.digits = new ArrayList<Province>();
        
        // Exactly ten entries, so getDigitAt(7).name is "7".
        for (int i = 0; i < 10; ++i) {
            Province item = new Province();
            // Only name is set on each Province; its other fields keep their defaults.
            item.name = ((Integer)i).toString();
            this.digits.add(item);
        }
    }
    
    @Override
    public int getCount() {
        return (this.digits != null) ? this.digits.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.digits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    class ViewHolder {
        Province item;
        TextView numberView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.grad_item_number, null);
            holder = new ViewHolder();
            holder.numberView = (TextView)convertView.findViewById(R.id.number);
            convertView.setTag(holder);
        } else {
            // A recycled cell already carries its holder, so no lookup is repeated.
            holder   = (ViewHolder)convertView.getTag();
        }
        
        Province item = this.digits.get(position);
        holder.item = item;
        
        holder.numberView.setText(item.name);
        
        return convertView;
    }
    
    /**
     * Throws IndexOutOfBoundsException for any position outside 0..9.
     */
    public Province getDigitAt(int position) {
        return this.digits.get(position);
    }
}
