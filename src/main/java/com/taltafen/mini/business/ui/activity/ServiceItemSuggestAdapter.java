/*
 * Adapter for a suggestion list over a fixed list of projects. visibleItems is what the list
 * shows: it starts as the whole source list, and each filter pass replaces it with the matches.
 * The source list is kept by reference rather than copied, so a caller's later changes to it
 * appear only after the next filter pass.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.ProjectItem;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests the service projects handed in, filtered by the typed name; each row shows the name
 * and the sale price.
 */
public class ServiceItemSuggestAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private List<ProjectItem> projects;
    private ArrayList<ProjectItem> visibleItems = new ArrayList<ProjectItem>();

    public ServiceItemSuggestAdapter(Context context, List<ProjectItem> projects) {
        this.context = context;
        // A null list becomes empty, so the filter can loop over projects without a null check.
        this.projects = projects != null ? projects : new ArrayList<ProjectItem>();
        visibleItems.addAll(this.projects);
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so they change whenever the filter does.
        return position;
    }

    public ProjectItem getItemAt(int position) {
        // Returns null for an out-of-range position instead of throwing, unlike getItem.
        return position >= 0 && position < visibleItems.size() ? visibleItems.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled; a row view is inflated only when none is handed back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_project_suggest, parent, false);
        }
        ProjectItem item = visibleItems.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.remaining)).setText(CommonUtils.formatMoney(item.salePrice));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, and it holds no state of its own.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Null or blank input matches every project; surrounding spaces are trimmed, so "
                // wash " matches any name containing "wash".
                String keyword = constraint == null ? "" : constraint.toString().trim();
                ArrayList<ProjectItem> items = new ArrayList<ProjectItem>();
                for (ProjectItem item : projects) {
                    // Case-sensitive substring match; projects with a null name appear only when
                    // the keyword is empty.
                    if (TextUtils.isEmpty(keyword) || (item.name != null && item.name.contains(keyword))) {
                        items.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = items;
                results.count = items.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, where the visible list is swapped and the list view
                // refreshed in one step.
                visibleItems.clear();
                visibleItems.addAll((ArrayList<ProjectItem>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
