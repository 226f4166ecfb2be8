/*
 * Adapts a list of PackageItem entries for a ListView, showing each row as a numbered project name
 * with a remaining-count hint, and reuses row views through a ViewHolder kept in each view's tag.
 * setPackages has to be called before any row is requested. The adapter does not refresh itself
 * when it is given a new list, so the caller must do that.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.PurchaseItem.PackageItem;

import java.util.List;

public class PackageListAdapter extends BaseAdapter {
    
    private List<PackageItem> packages = null;
    private Context context;
    
    public PackageListAdapter(Context context) {
        this.context = context;
    }
    
    @Override
    public int getCount() {
        // With no list set the count is 0, so the ListView asks for no rows and the unguarded
        // packages.get calls below are not reached.
        return packages != null ? packages.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return packages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return packages.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        
        ViewHolder holder;
        
        // A fresh row is inflated and its holder stored in the tag. A recycled row only gets its
        // holder back, which skips the findViewById lookups.
        if (view == null) {
            
            view = LayoutInflater.from(context).inflate(R.layout.list_item_package_list, null);
            
            holder = new ViewHolder();
            
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.hintView = (TextView) view.findViewById(R.id.hint);
            
            view.setTag(holder);
            
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        PackageItem packageItem = packages.get(i);
        holder.packageItem = packageItem;
        
        // Rows are numbered from 1. At position 0, a project name of " Wash " is trimmed and shown
        // as "1. Wash", and a remaining count of 3 gives the hint "x 3".
        holder.titleView.setText(i + 1 + ". " + packageItem.getProjectName().trim());
        holder.hintView.setText("x " + packageItem.getRemaining());
        
        return view;
    }
    
    public void setPackages(List<PackageItem> packages) {
        this.packages = packages;
    }
    
    class ViewHolder {
        PackageItem packageItem;
        TextView titleView;
        TextView hintView;
    }
    
}
