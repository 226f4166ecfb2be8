/*
 * List adapter for PackageItem rows, each showing a name, the count prefixed with "x " and
 * formatted to two decimals, and a delete button. Tapping delete does not remove the row: onClick
 * only passes the row's item to OnItemDeleteListener. The list changes only through removeItem and
 * addItem, and both refresh the view.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.PackageItem;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;

public class PackageItemAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;

    private OnItemDeleteListener listener;

    /**
     * Created in the constructor and never reassigned, so it is non-null and the null check in
     * getCount never takes effect.
     */
    private ArrayList<PackageItem> items = null;
    private boolean selectable = false;

    public PackageItemAdapter(Context context) {
        this.context = context;
        items = new ArrayList<PackageItem>();
    }

    public void setListener(OnItemDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The delete button's tag is the PackageItem bound in getView, so the listener receives
        // the item the row currently shows.
        if (v != null && v.getTag() != null) {
            PackageItem item = (PackageItem) v.getTag();
            if (listener != null) {
                listener.onDelete(item);
            }
        }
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
        // Ids are positions, so they shift when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Rows are recycled. The holder is built and the click listener set only when a row is
        // first inflated, while the tag and texts are rebound on every call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_package_item_list,null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.name);
            viewHolder.sizeView = (TextView) view.findViewById(R.id.size);
            viewHolder.deleteButton = (ImageView) view.findViewById(R.id.btn_delete);

            viewHolder.deleteButton.setOnClickListener(this);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        PackageItem item = items.get(position);
        viewHolder.item = item;

        // Rebinding the tag keeps a recycled button pointing at its current item rather than the
        // one it showed before.
        viewHolder.deleteButton.setTag(item);
        viewHolder.nameView.setText(item.name);
        viewHolder.sizeView.setText("x " + CommonUtils.formatDecimal(item.count, 2));

        return view;
    }

    public ArrayList<PackageItem> getItems() {
        // Returns the live list; changes made through it skip notifyDataSetChanged.
        return items;
    }

    public ArrayList<String> getItemNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (PackageItem item: items) {
            names.add(item.name);
        }
        return names;
    }

    public void removeItem(PackageItem item) {
        // Removes the first element equal to item. If none matches, the list stays as it was but
        // is still refreshed.
        items.remove(item);
        notifyDataSetChanged();
    }

    public void addItem(PackageItem item) {
        items.add(item);
        notifyDataSetChanged();
    }


    class ViewHolder {
        PackageItem item;
        TextView nameView;
        TextView sizeView;
        ImageView deleteButton;
    }

    public interface OnItemDeleteListener {
        void onDelete(PackageItem item);
    }

}
