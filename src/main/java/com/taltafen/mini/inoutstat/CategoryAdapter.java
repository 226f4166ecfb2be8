/*
 * Supplies a filterable list of ticket categories and switches between a revenue list and an
 * expense list, each fetched over HTTP. The constructor starts loadCategories, whose two
 * asynchronous requests fill revenueNames and expendNames. Until a list arrives, filterCategories
 * returns an empty list and tries the load again. onModeChanged and CategoryFilter both go through
 * filterCategories and then updateList, which copies the result into the shown categories list and
 * notifies the attached view. The copy-in and the filter's snapshot both lock on the categories
 * list itself.
 */
package com.taltafen.mini.inoutstat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.R;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.model.TicketCategoryListInfo;
import com.taltafen.mini.util.JsonHelper;
import com.taltafen.mini.util.Logger;
import com.taltafen.mini.util.http.Call;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.RealCall;
import com.taltafen.mini.util.http.StringCallback;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private CategoryFilter filter;
    /**
     * Rows currently shown. setCategories replaces only the contents, so this object stays the
     * same and can serve as the lock for copy-in and snapshot.
     */
    private ArrayList<TicketCategoryListInfo.Category> categories = new ArrayList<>();

    /**
     * True selects revenueNames and false selects expendNames; the adapter starts in revenue mode.
     */
    private boolean revenueMode = true;
    private String keyword;
    /**
     * Null until the revenue request returns status 200, then a list that is empty when the
     * response carries none; expendNames follows the same rule for the expense request.
     */
    private List<TicketCategoryListInfo.Category> revenueNames;
    private List<TicketCategoryListInfo.Category> expendNames;

    public CategoryAdapter(Context context) {
        this.context = context;
        this.filter = new CategoryFilter();
        // The fetch is asynchronous, so the adapter starts with no rows and the lists may be ready
        // by the first filter or mode change.
        loadCategories();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it changes whenever the shown list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is supplied; the ViewHolder kept in the tag
        // spares reused rows the findViewById lookups.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_project_suggest, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.remainingView = (TextView) convertView.findViewById(R.id.remaining);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Records which category this row now shows, since a recycled holder may still point at an
        // earlier one.
        holder.category = categories.get(position);
        holder.nameView.setText(holder.category.getName());
        return convertView;
    }

    /**
     * A null argument is ignored; otherwise the elements are copied, so the mode lists returned by
     * filterCategories are never aliased by the shown rows.
     */
    public void setCategories(List<TicketCategoryListInfo.Category> categories) {
        if(categories != null) {
            synchronized (this.categories) {
                this.categories.clear();
                this.categories.addAll(categories);
            }
        }
    }

    public TicketCategoryListInfo.Category getCategory(int position) {
        // Positions at or past the end yield null instead of throwing.
        return categories != null && position < categories.size() ? categories.get(position) : null;
    }

    private void updateList(List<TicketCategoryListInfo.Category> categories) {
        // An empty or null result leaves the previous rows in place and only sends an invalidation
        // notice.
        if(categories != null && categories.size() > 0) {
            setCategories(categories);
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    public void onModeChanged(String category) {
        // Any other value, including null, selects expense mode.
        if(context.getString(R.string.revenue).equals(category)) {
            revenueMode = true;
        } else {
            revenueMode = false;
        }

        // An empty keyword yields the mode's full list, or an empty list while that list is still
        // loading; in that case updateList keeps the old rows.
        List<TicketCategoryListInfo.Category> list = filterCategories("");
        updateList(list);
    }

    private class CategoryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Trimming makes a blank constraint such as two spaces act like an empty keyword and
            // show the full mode list.
            String keyword = constraint.toString().trim();
            List<TicketCategoryListInfo.Category> categories = filterCategories(keyword);
            filterResults.values = categories;
            filterResults.count = categories.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object object = results.values;
            if(object != null) {
                updateList((ArrayList<TicketCategoryListInfo.Category>) object);
            }
        }
    }

    public List<TicketCategoryListInfo.Category> filterCategories(String keyword) {
        this.keyword = keyword;
        List<TicketCategoryListInfo.Category> result;
        List<TicketCategoryListInfo.Category> categoryList = revenueMode ? revenueNames : expendNames;
        // The chosen mode's list has not loaded yet, so a request is started again and nothing is
        // shown for now.
        if(categoryList == null) {
            loadCategories();
            result = new ArrayList<>();
        } else if(TextUtils.isEmpty(this.keyword)) {
            // Returns the mode list itself, not a copy; setCategories copies it before display.
            result = categoryList;
        } else {
            result = new ArrayList<>();
            List<TicketCategoryListInfo.Category> rows;
            // Matches come from a snapshot of the rows currently shown, not from the mode's full
            // list. With [Rent, Salary] shown, "Sal" gives [Salary]; a following "Rent" then
            // searches only [Salary], finds nothing and falls back to the full mode list.
            synchronized (categories) {
                rows = new ArrayList<>(categories);
            }
            for(TicketCategoryListInfo.Category category : rows) {
                // A case-sensitive substring match on the category name.
                if(category.getName().contains(this.keyword)) {
                    result.add(category);
                }
            }
            // When nothing matches, the whole mode list is shown instead of an empty one.
            if(result.isEmpty()) {
                result = categoryList;
            }
        }

        return result;
    }

    class ViewHolder {
        TicketCategoryListInfo.Category category;
        TextView nameView;
        TextView remainingView;
    }

    private void loadCategories() {
        List<Call> calls = HttpManager.getInstance().getDispatcher().getCalls();
        String queryRevenueNameUrl = HttpManager.buildUrl(ApiConfig.financePath, ApiConfig.queryRevenueNameListPath);
        String queryExpendNameUrl = HttpManager.buildUrl(ApiConfig.financePath, ApiConfig.queryExpendNameListPath);
        // Skip if a request for either list is already in flight
        for(Call call : calls) {
            String url = call.getUrl();
            // URLs are compared exactly, so a request to either list endpoint blocks both
            // requests.
            if(url.equals(queryRevenueNameUrl) || url.equals(queryExpendNameUrl)) {
                return;
            }
        }

        // Requests go out only while neither list has loaded; if one list arrived and the other
        // did not, the else branch logs and nothing is requested.
        if(revenueNames == null && expendNames == null) {
            Logger.debug("query_revenue_name_list,isContinue");
            RealCall realCall = HttpManager.getInstance().newCall(queryRevenueNameUrl, null);
            realCall.enqueue(new StringCallback() {
                @Override
                protected boolean shouldNotify(Call call) {
                    return false;
                }

                @Override
                protected void onResponse(Call call, Result result) {
                    // Any status other than 200 leaves the field null, so a later filterCategories
                    // call issues the request again.
                    if (result.statusCode == 200) {
                        TicketCategoryListInfo ticketCategoryListInfo = JsonHelper.getGson().fromJson(result.summary, TicketCategoryListInfo.class);
                        revenueNames = ticketCategoryListInfo.getRevenue_name_list();
                        if (revenueNames == null) {
                            revenueNames = new ArrayList<>();
                        }
                    }
                }

                @Override
                protected void onFailure(Call call, Exception e) {
                }
            });

            // The expense request is a copy of the revenue call with its URL swapped, and the two
            // are enqueued back to back.
            RealCall realCopy = (RealCall) realCall.copy();
            realCopy.setUrl(queryExpendNameUrl);
            realCopy.enqueue(new StringCallback() {
                @Override
                protected boolean shouldNotify(Call call) {
                    return false;
                }

                @Override
                protected void onResponse(Call call, Result result) {
                    if (result.statusCode == 200) {
                        TicketCategoryListInfo ticketCategoryListInfo = JsonHelper.getGson().fromJson(result.summary, TicketCategoryListInfo.class);
                        expendNames = ticketCategoryListInfo.getExpend_name_list();
                        if (null == expendNames) {
                            expendNames = new ArrayList<>();
                        }
                    }
                }

                @Override
                protected void onFailure(Call call, Exception e) {
                }
            });
        } else {
            Logger.debug("query_revenue_name_list,isCancel");
        }
    }
}
