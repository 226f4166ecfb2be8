/*
 * Binds CheckableItem rows to a layout with a check image and a title, and flips an item's checked
 * flag by list position. The constructor keeps its own reference to the list it was given, so
 * toggleItem changes those same item objects and then asks every row to redraw.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CheckableItem;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class CheckableItemAdapter extends DelegatingListAdapter<CheckableItem> {

    private List<CheckableItem> items2;

    public CheckableItemAdapter(Context context, List<CheckableItem> items, int itemViewResource) {
        super(context, items, itemViewResource);
        this.items2 = items;
    }

    @Override
    public void convert(ViewHolder holder, CheckableItem item) {
        ((ImageView) holder.findView(R.id.check_img)).setBackgroundResource(
                item.isChecked() ? R.drawable.item_checked : R.drawable.item_unchecked);
        ((TextView) holder.findView(R.id.name)).setText(item.getTitle());
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; calling it twice on one
     * position restores the original state.
     */
    public void toggleItem(int position) {
        this.items2.get(position).setChecked(!this.items2.get(position).isChecked());
        notifyDataSetChanged();
    }
}
