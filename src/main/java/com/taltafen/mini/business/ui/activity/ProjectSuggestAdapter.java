/*
 * Backs a suggestion list whose filtering is handed to a RecordListLoader. Typing runs the filter,
 * which passes the trimmed text to the loader as a keyword and at once publishes an empty result,
 * clearing the visible rows. When the loader later sends the handler a message with what 1 and
 * arg1 4, reload pulls its records into the adapter and refreshes the view. allItems holds the
 * latest loaded records. shownItems holds what getCount, getView and getSuggestion read.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.loader.RecordListLoader;
import com.taltafen.mini.business.a.b.ProjectItem;

import java.util.ArrayList;

/**
 * 项目建议列表适配器
 *
 */
public class ProjectSuggestAdapter extends BaseAdapter implements Filterable {

    private Context context;

    private ArrayList<ProjectItem> allItems = new ArrayList<ProjectItem>();
    /**
     * shownItems is the only list the view draws from. setItems fills it only while it is empty,
     * and every publishResults empties it.
     */
    private ArrayList<ProjectItem> shownItems = new ArrayList<ProjectItem>();
    private SuggestionFilter filter;

    public ProjectSuggestAdapter(Context context, long headId) {
        this.context = context;
        this.filter = new SuggestionFilter();

        // The handler passed on the next line is already built, because field initializers run
        // before the constructor body even though the field is declared further down.
        suggestService = new RecordListLoader(this.context, headId);
        suggestService.addListener(handler, 1);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
        return shownItems != null ? shownItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_project_suggest, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.remainingView = (TextView) convertView.findViewById(R.id.remaining);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row keeps its holder in the tag, so only the item and its text are rebound
        // for the new position.
        holder.item = shownItems.get(position);
        // set view values
        holder.nameView.setText(holder.item.name);

        return convertView;
    }

    /**
     * Copies into shownItems only when it is empty. After a filter has cleared the rows, a reload
     * shows the new records; a list that still holds rows keeps them and only allItems changes.
     * allItems stores the caller's list reference itself.
     */
    public void setItems(ArrayList<ProjectItem> items) {
        if (shownItems.size() == 0) {
            shownItems.addAll(items);
        }
        allItems = items;
    }

    /**
     * Returns null for a position at or past the end of shownItems instead of throwing; for
     * example, position 3 with 3 shown items gives null.
     */
    public ProjectItem getSuggestion(int position) {
        if (shownItems != null && position < shownItems.size()) {
            return shownItems.get(position);
        }
        return null;
    }

    class ViewHolder {
        TextView nameView;
        TextView remainingView;
        ProjectItem item;
    }

    private class SuggestionFilter extends Filter {

        /**
         * Runs on the filter's worker thread and always returns an empty list with count 0. The
         * real matches arrive later through the loader and the handler.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<ProjectItem> filtered = new ArrayList<ProjectItem>();
            results.values = filtered;
            results.count = filtered.size();

            // 结果由加载器异步返回，通过handler刷新
            suggestService
                    .setKeyword(constraint != null ? constraint.toString().trim() : "");
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. With count 0, which is every result built above, it clears
            // shownItems and then invalidates the data set.
            shownItems.clear();
            shownItems.addAll((ArrayList<ProjectItem>) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    private RecordListLoader suggestService;

    // 服务回调处理
    final ReloadHandler handler = new ReloadHandler();

    /**
     * When the loader returns no records, the shown rows are left as they are and the data set is
     * only invalidated. Otherwise the records go through setItems before observers are notified.
     */
    private void reload() {
        ArrayList<ProjectItem> items = suggestService.getRecords();
        if (items.size() > 0) {
            this.setItems(items);
            this.notifyDataSetChanged();
        } else {
            this.notifyDataSetInvalidated();
        }
    }

    class ReloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 reaches dispatchArg, and there only arg1 4 triggers reload; all other
            // messages are dropped. It runs on the Looper of the thread that created the adapter,
            // since the Handler is built with no Looper argument.
            switch (msg.what) {
                case 1:
                    dispatchArg(msg);
                    break;
                default:
                    break;
            }
        }

        private void dispatchArg(Message msg) {
            switch (msg.arg1) {
                case 4:
                    reload();
                    break;
                default:
                    break;
            }
        }
    }
}
