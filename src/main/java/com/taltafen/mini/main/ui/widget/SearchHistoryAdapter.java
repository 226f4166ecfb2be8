/*
 * A list adapter that shows each IdentifiedItem's content next to a delete button, over a list
 * supplied by the caller. It holds that list by reference: setItems stores it, the add, remove and
 * clear methods change it in place, and getItems hands it back. None of these notify the list
 * view, so callers must call notifyDataSetChanged after changing the list. Each delete button is
 * tagged with its row's item, and the adapter is the click listener that forwards that item to the
 * DeleteListener.
 */
package com.taltafen.mini.main.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.http.IdentifiedItem;

import java.util.ArrayList;

public class SearchHistoryAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private ArrayList<IdentifiedItem> items = null;
    private DeleteListener deleteListener;

    public interface DeleteListener {
        void onDelete(IdentifiedItem identifiedItem);
    }

    public SearchHistoryAdapter(Context context) {
        this.context = context;
    }

    public void setDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * All delete buttons share this listener. The item comes from the tag set in getView, so a
     * recycled row reports the item it currently shows.
     */
    @Override
    public void onClick(View v) {
        if (v != null && v.getTag() != null) {
            IdentifiedItem item = (IdentifiedItem) v.getTag();
            if (this.deleteListener != null) {
                this.deleteListener.onDelete(item);
            }
        }
    }

    class ViewHolder {
        IdentifiedItem item;
        TextView keywordView;
        ImageView deleteButton;
    }

    @Override
    public int getCount() {
        // A list that was never set counts as empty.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are inflated once and then reused. The holder caches the child lookups, and the
        // click listener is attached only when a row is created.
        if (convertView == null) {
            convertView =
                    LayoutInflater.from(context).inflate(R.layout.list_item_search_history, null);
            holder = new ViewHolder();
            holder.keywordView = (TextView) convertView.findViewById(R.id.keyword);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.btn_delete);
            holder.deleteButton.setOnClickListener(this);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        IdentifiedItem item = this.items.get(position);
        holder.item = item;
        holder.keywordView.setText(item.content);
        // The tag is reset on every bind, because a recycled row may now stand for a different
        // item.
        holder.deleteButton.setTag(item);

        return convertView;
    }

    public void setItems(ArrayList<IdentifiedItem> items) {
        this.items = items;
    }

    public ArrayList<IdentifiedItem> getItems() {
        return this.items;
    }

    public IdentifiedItem getItemAt(int position) {
        IdentifiedItem result = null;

        // Returns null instead of throwing when no list is set or the position is past the end.
        if (this.items != null && position < this.items.size()) {
            result = this.items.get(position);
        }

        return result;
    }

    public void addItem(IdentifiedItem item) {
        // Items with empty content are ignored, and so are all items when no list is set.
        if (this.items != null && !TextUtils.isEmpty(item.content)) {
            for(IdentifiedItem i : this.items) {
                // Duplicates are judged by content text. Adding "cat" when "cat" is already
                // present leaves the list and its order unchanged.
                if (i.content.equals(item.content)) {
                    return;
                }
            }

            // New entries go first, so the list runs from newest to oldest.
            this.items.add(0, item);
        }
    }

    public void removeItem(IdentifiedItem item) {
        if (items != null) {
            items.remove(item);
        }
    }

    public void clearItems() {
        this.items.clear();
    }
}
