/*
 * Shows a fixed palette of six colors in an Android adapter view, each cell holding a swatch
 * tinted with the color and its name. The constructor builds the list once. getView inflates a
 * cell or reuses a recycled one, keeps its two text views in a ViewHolder stored as the view's
 * tag, and binds the entry at that position. Callers read the chosen entry back through getColor
 * or getItem with the same position.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;

import java.util.ArrayList;

public class ColorAdapter extends BaseAdapter {

    private Context context;
    /**
     * Filled only by the constructor, in a fixed order, so a position always maps to the same
     * color. Nothing adds or removes entries later.
     */
    private ArrayList<ColorItem> colors;
    
    public ColorAdapter(Context context) {
        this.context = context;
        this.colors  = new ArrayList<ColorItem>();
        this.colors.add(new ColorItem(0  , 0  , 0  , "黑色"));
        this.colors.add(new ColorItem(255, 255, 255, "白色"));
        this.colors.add(new ColorItem(255, 0  , 0  , "红色"));
        this.colors.add(new ColorItem(255, 255, 0  , "黄色"));
        this.colors.add(new ColorItem(192, 192, 192, "灰色"));
        this.colors.add(new ColorItem(166, 125, 61 , "棕色"));
    }
    
    @Override
    public int getCount() {
        return (this.colors != null) ? this.colors.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.colors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The palette never changes, so the position itself serves as a stable id.
        return position;
    }
    
    class ViewHolder {
        ColorItem item;
        TextView swatchView;
        TextView nameView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.grad_item_color, null);
            holder = new ViewHolder();
            holder.swatchView = (TextView)convertView.findViewById(R.id.color);
            holder.nameView   = (TextView)convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            // A recycled cell carries the holder that was tagged on it at inflation, which saves
            // repeating the findViewById lookups.
            holder = (ViewHolder)convertView.getTag();
        }
        
        ColorItem item = this.colors.get(position);
        holder.item = item;
        
        holder.nameView.setText(item.name);
        
        Drawable background = holder.swatchView.getBackground();
        // SRC_ATOP tints the existing background drawable with the item color and keeps its shape
        // and transparency. The color view in the layout must have a background for this to work.
        background.setColorFilter(item.rgb, PorterDuff.Mode.SRC_ATOP);
        
        return convertView;
    }

    public class ColorItem {
        public String name;    
        public int rgb;
        public  ColorItem(int r, int g, int b, String name) {
            // Color.rgb packs the channels into an opaque ARGB int, e.g. (166, 125, 61) gives
            // 0xFFA67D3D.
            this.rgb = Color.rgb(r, g, b);
            this.name = name;
        }
    }
    
    /**
     * Typed form of getItem; a position outside 0..5 throws IndexOutOfBoundsException.
     */
    public ColorItem getColor(int position) {
        return this.colors.get(position);
    }
}
