/*
 * Lists provinces taken from one comma-separated string resource, with one Province per entry in
 * resource order, and shows each name in a grid cell. The list is built once in the constructor
 * and never changes afterwards, so getItemId simply returns the position.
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

public class ProvinceAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Province> provinces;

    public ProvinceAdapter(Context context) {
        this.context = context;
        // String.split drops trailing empty entries, so a value such as "A,B," yields two
        // provinces. An empty entry between two commas still yields a Province with an empty name.
        String[] array = this.context.getString(R.string.auto_license_province_all).split(",");

        provinces = new ArrayList<Province>();
        for (int i = 0; i < array.length; i++) {
            Province p = new Province();
            p.name = array[i];
            provinces.add(p);
        }
    }

    @Override
    public int getCount() {
        return provinces != null ? provinces.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return provinces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProvinceHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.grad_item_number, null);
            holder = new ProvinceHolder();
            holder.numberView = (TextView) convertView.findViewById(R.id.number);
            convertView.setTag(holder);
        } else {
            holder = (ProvinceHolder) convertView.getTag();
        }

        holder.province = provinces.get(position);
        holder.numberView.setText(holder.province.name);

        return convertView;
    }

    class ProvinceHolder {
        TextView numberView;
        Province province;
    }

    public Province getProvince(int position) {
        // A typed form of getItem; the position must be below getCount.
        return provinces.get(position);
    }
}
