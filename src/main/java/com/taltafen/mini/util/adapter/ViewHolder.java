/*
 * Ties one inflated row view to a cache of its child views. obtain either inflates a new row,
 * whose view is tagged with its holder, or reads the holder back from a recycled view's tag and
 * updates its position. findView looks up each child id once per row and serves later calls from
 * the cache.
 */
package com.taltafen.mini.util.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewHolder {

    private SparseArray<View> views;
    private View convertView;
    private int position;
    private int layoutId;

    public ViewHolder(Context context, ViewGroup parent, int layoutResourceId, int position) {
        this.layoutId = layoutResourceId;
        this.position = position;
        this.views = new SparseArray<View>();
        View convertView = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
        this.convertView = convertView;
        this.convertView.setTag(this);
    }

    public static ViewHolder obtain(Context context, View convertView, ViewGroup parent,
                                    int layoutResourceId, int position) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder(context, parent, layoutResourceId, position);
        } else {
            // This expects every recycled view to have been made by the constructor above, which
            // set this tag; for a recycled row the layout id argument is ignored.
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.position = position;
        }
        return viewHolder;
    }

    public int getPosition() {return position;}

    // 缓存已查找过的子 View
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        View v = views.get(id);
        if (v == null) {
            v = convertView.findViewById(id);
            // If the id is not found, null is stored, and the lookup runs again on the next call.
            views.put(id, v);
        }
        return (T) v;
    }

    public View getConvertView(){return this.convertView;}

}
