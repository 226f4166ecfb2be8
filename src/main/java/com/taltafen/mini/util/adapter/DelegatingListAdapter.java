/*
 * Extends the single-layout adapter so that, when a ViewTypeDelegate is set, each row's view type
 * and layout come from the delegate; with no delegate, all three overrides fall back to the
 * parent's behaviour. The type count and each position's type drive ListView recycling, so a row
 * is only reused for another row of the same type.
 */
package com.taltafen.mini.util.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ListView 适配器，可通过 ViewTypeDelegate 支持多种条目布局
 */
public abstract class DelegatingListAdapter<T> extends BaseListAdapter<T> {
    protected ViewTypeDelegate<T> delegate;

    /**
     * Supplies per-row types and layouts; getViewType must return values from 0 to
     * getViewTypeCount2() minus one, as ListView requires of getItemViewType.
     */
    public interface ViewTypeDelegate<T> {
        int getViewType(int position, T t);

        int getViewTypeCount2();

        int getLayoutId(int viewType, T t);
    }

    public DelegatingListAdapter(Context context, List<T> items, int layoutResourceId) {
        this(context, items, layoutResourceId, null);
    }

    private DelegatingListAdapter(Context context, List<T> items, int layoutResourceId
            , ViewTypeDelegate<T> delegate) {
        super(context, items, layoutResourceId);
        this.delegate = delegate;
    }

    @Override
    public int getViewTypeCount() {
        return delegate != null ? delegate.getViewTypeCount2() : super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return delegate != null ? delegate.getViewType(position, items.get(position)) : super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (delegate == null) return super.getView(position, convertView, parent);
        // The layout is chosen from the row's type, so a newly created row inflates the layout
        // that matches its item.
        ViewHolder viewHolder = ViewHolder.obtain(context, convertView, parent, delegate.getLayoutId(getItemViewType(position), getItem(position)), position);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();
    }

}
