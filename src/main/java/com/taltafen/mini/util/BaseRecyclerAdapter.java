/*
 * Supplies RecyclerView rows from its own copy of the items, inflating one layout per row and
 * leaving the filling to the subclass's convert. setData replaces the copy and refreshes the list.
 * Clicks report the row's current adapter position and the RecyclerView the adapter was attached
 * to.
 */
package com.taltafen.mini.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one layout, bound by convert. With an empty layout set, an empty list shows that layout
 * as a single row, which is neither bound nor clickable.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Negative, so it never equals 0, the view type of normal rows.
     */
    private static final int TYPE_EMPTY = -1;

    /**
     * Items are copied in from the constructor and from setData, so later changes to the caller's
     * list show only after setData is called again.
     */
    private final List<T> items = new ArrayList<T>();
    private final int layoutId;
    private int emptyLayoutId;
    private OnItemClickListener onItemClickListener;
    private RecyclerView recyclerView;

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, ItemViewHolder holder, int position);
    }

    public BaseRecyclerAdapter(Context context, List<T> items, int layoutId) {
        this.layoutId = layoutId;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public abstract void convert(ItemViewHolder holder, T item, int position);

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Passing 0 turns the empty row off, and an empty list then shows no rows.
     */
    public void setEmptyLayout(int layoutId) {
        this.emptyLayoutId = layoutId;
        notifyDataSetChanged();
    }

    public void setData(List<T> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setItems(List<T> data) {
        setData(data);
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that item clicks can pass the RecyclerView to the listener.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list every position gets the empty type; with items every position gets 0.
        return items.isEmpty() ? TYPE_EMPTY : 0;
    }

    @Override
    public int getItemCount() {
        // For example, 3 items give 3 rows, no items with an empty layout give 1, and no items
        // without an empty layout give 0.
        return items.isEmpty() && emptyLayoutId != 0 ? 1 : items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == TYPE_EMPTY ? emptyLayoutId : layoutId, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The empty row gets no convert call and no click listener.
        if (getItemViewType(position) == TYPE_EMPTY) {
            return;
        }
        convert(holder, items.get(position), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than saved at bind, so the position stays right after
                // rows move. NO_POSITION means the row is being removed, and the click is dropped.
                int adapterPosition = holder.getAdapterPosition();
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(recyclerView, holder, adapterPosition);
                }
            }
        });
    }
}
