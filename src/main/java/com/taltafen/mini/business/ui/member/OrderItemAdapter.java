/*
 * List adapter that renders purchased items for a member. A package row shows the package name
 * with one "project xN" line per contained item. A single purchase shows its own project and
 * remaining count under a fixed loose-purchase label. In both cases the size view is hidden,
 * although its text is still set.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.PurchaseItem;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class OrderItemAdapter extends DelegatingListAdapter<PurchaseItem> {
    public OrderItemAdapter(Context context, List<PurchaseItem> list, int layoutId) {
        super(context, list, layoutId);
    }

    @Override
    public void convert(ViewHolder viewHolder, PurchaseItem item) {
        TextView contentView = (TextView) viewHolder.findView(R.id.content);
        TextView nameView = (TextView) viewHolder.findView(R.id.name);
        TextView sizeView = (TextView) viewHolder.findView(R.id.size);

        if (item.isPackage()) {
            nameView.setText(item.getPackageName());
            sizeView.setText("x 1");
            sizeView.setVisibility(View.INVISIBLE);

            // Each package item adds "name xN" and a newline, and trim drops the final newline.
            // For example, items P1 (2 left) and P2 (1 left) give "P1 x2\nP2 x1".
            String content = "";
            for (PurchaseItem.PackageItem pi : item.getPackages()) {
                content = content + pi.getProjectName() + " ";
                content = content + "x" + pi.getRemaining();
                content = content + "\n";
            }
            contentView.setText(content.trim());
        } else {
            contentView.setText(item.getProjectName() + " x" + item.getRemaining());
            nameView.setText("零散购买");
            sizeView.setVisibility(View.INVISIBLE);
            sizeView.setText("x " + item.getRemaining());
        }
    }
}
