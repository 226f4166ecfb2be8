/*
 * Feeds an auto-complete dropdown with category items. A CategoryLoader built in the constructor
 * posts messages to a RefreshHandler, which pulls the loader's categories into the adapter.
 * ProjectFilter narrows them to names containing the typed text. allItems keeps the latest full
 * set, while getCount, getItem and getView all read visibleItems. Filtering runs on the Filter's
 * worker thread and reads the loader again rather than allItems, then publishResults replaces
 * visibleItems on the UI thread.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.loader.CategoryLoader;
import com.taltafen.mini.business.a.b.CategoryItem;

import java.util.ArrayList;

public class ProjectSuggestAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private ProjectFilter filter;
    private CategoryLoader dataSource;
    private ArrayList<CategoryItem> allItems = new ArrayList<CategoryItem>();
    /**
     * The list actually shown; setItems fills it only while it is empty, and after that only
     * filter results replace its contents.
     */
    private ArrayList<CategoryItem> visibleItems = new ArrayList<CategoryItem>();
    /**
     * Created at field initialization, so it already exists when the constructor registers it with
     * the loader under message code 1.
     */
    final RefreshHandler handler = new RefreshHandler();

    public ProjectSuggestAdapter(Context context) {
        this.context = context;
        filter = new ProjectFilter();
        // The context must be an Activity, or this cast throws ClassCastException.
        dataSource = new CategoryLoader((Activity) this.context);
        dataSource.addListener(handler, 1);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
        return visibleItems != null ? visibleItems.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return visibleItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ProjectViewHolder holder;
        if (convertView == null) {
            // Views are inflated only when no recycled view is offered, and the holder is stored
            // as the tag so later calls skip the findViewById lookups.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_project_suggest, null);
            holder = new ProjectViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.remainingView = (TextView) convertView.findViewById(R.id.remaining);
            convertView.setTag(holder);
        } else {
            holder = (ProjectViewHolder) convertView.getTag();
        }

        // The holder keeps the bound item alongside its views, so a row can be traced back to its
        // CategoryItem.
        holder.project = visibleItems.get(i);
        holder.nameView.setText(holder.project.getName());

        return convertView;
    }

    public void setItems(ArrayList<CategoryItem> items) {
        // A later call updates allItems but leaves the shown list as the last filter left it; for
        // example, after a filter shows 2 of 10 items, a reload of 12 items still shows those 2.
        if (visibleItems.size() == 0)
            visibleItems.addAll(items);
        allItems = items;
    }

    public CategoryItem getItemAt(int i) {
        // An index at or past the end yields null instead of an exception.
        return visibleItems != null && i < visibleItems.size() ? visibleItems.get(i) : null;
    }

    private void reloadItems() {
        ArrayList<CategoryItem> categories = dataSource.getCategories();
        // An empty load invalidates the view without touching either list, so the previous items
        // remain.
        if (categories.size() > 0) {
            setItems(categories);
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    class ProjectViewHolder {
        CategoryItem project;
        TextView nameView;
        TextView remainingView;
    }

    private class ProjectFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
            // Reads the loader's current categories on every pass; this local shadows the allItems
            // field.
            ArrayList<CategoryItem> allItems = dataSource.getCategories();
            for (int i = 0; i < allItems.size(); i++) {
                String name = allItems.get(i).getName();
                // Matching is case-sensitive and uses the trimmed text; for example "ab " trims to
                // "ab", which keeps "cab" but not "AB". A null or blank constraint keeps every
                // item, including ones with a null name.
                if ((name != null && constraint != null && name.contains(constraint.toString().trim()))
                        || constraint == null || TextUtils.isEmpty(constraint.toString().trim())) {
                    items.add(allItems.get(i));
                }
            }

            results.values = items;
            results.count = items.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is cleared and refilled in place, so getCount and getView keep reading the
            // same list object.
            visibleItems.clear();
            visibleItems.addAll((ArrayList<CategoryItem>) results.values);
            // No matches invalidates the data instead of reporting a change to an empty list.
            if (results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    }

    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is handled, the code given to addListener; other messages are
            // ignored.
            switch (msg.what) {
                case 1:
                    handleRefresh(msg);
                    break;
            }
        }

        private void handleRefresh(Message msg) {
            // Only arg1 == 4 triggers a reload; any other arg1 from the loader is dropped.
            switch (msg.arg1) {
                case 4:
                    reloadItems();
                    break;
            }
        }
    }
}
