/*
 * Backs a list of ProjectTask rows, each showing the task name, its cycle in days and a delete
 * button. getView inflates a row or reuses a recycled one, caches the row's child views in a
 * ViewHolder, and tags the delete button with that row's item. The adapter is itself the button's
 * click listener, so onClick reads the tag and passes the item to the registered
 * ItemDeleteListener. setItems replaces the list as a whole, and updateCycle copies a new cycle
 * onto the item with a matching name and redraws the list.
 */
package com.taltafen.mini.app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.b.model.ProjectTaskContainer.ProjectTask;

import java.util.ArrayList;
import java.util.List;

public class PackageListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Callback for the row delete button; it receives the item whose button was tapped.
     */
    public interface ItemDeleteListener {

        void onDelete(ProjectTask item);
    }

    /**
     * Per-row cache of child views, stored as the row view's tag so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {

        ProjectTask item;

        TextView nameView;

        TextView daysView;

        ImageView deleteButton;
    }

    private Context context;

    /**
     * Set to an empty list by the constructor; setItems may replace it with null, which getCount
     * reports as zero rows.
     */
    private List<ProjectTask> items = null;

    private boolean selected = false;

    private ItemDeleteListener listener;

    public PackageListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<ProjectTask>();
    }

    public void setDeleteListener(ItemDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Ignores clicks on a button that getView has never tagged with an item.
        if (view == null || view.getTag() == null) {
            return;
        }
        ProjectTask item = (ProjectTask)(view.getTag());
        if (listener != null) {
            listener.onDelete(item);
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
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder is built once here.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_package_item_list, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.daysView = (TextView) convertView.findViewById(R.id.size);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.btn_delete);
            holder.deleteButton.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ProjectTask item = (ProjectTask) getItem(position);
        holder.item = item;
        // The delete button carries its item so onClick can report it
        holder.deleteButton.setTag(item);

        holder.nameView.setText(item.name);
        // Shows the cycle count followed by a day suffix; for example, cycle 30 is shown as "30天".
        holder.daysView.setText(String.valueOf(item.cycle)+"天");

        return convertView;
    }

    public void setItems(List<ProjectTask> items) {
        this.items = items;
    }

    public List<ProjectTask> getItems() {
        return items;
    }

    /**
     * Collects names in list order and needs a non-null item list.
     */
    public ArrayList<String> getNames() {
        ArrayList<String> ret = new ArrayList<String>();
        for (ProjectTask item : items) {
            ret.add(item.name);
        }
        return ret;
    }

    /**
     * Matches by name, updates only the first match, and redraws the list even when no item
     * matched.
     */
    public void updateCycle(ProjectTask project) {
        for (ProjectTask item : items) {
            if (item.name.equals(project.name)) {
                item.cycle = project.cycle;
                break;
            }
        }
        notifyDataSetChanged();
    }
}
