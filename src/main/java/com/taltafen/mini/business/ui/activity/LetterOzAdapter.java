/*
 * Presents the letters O through Z as selectable cells, completing the alphabet that LetterAdapter
 * starts at A to N. It uses the same number-cell layout and Province objects that hold only the
 * letter as their name. The list is built once in alphabetical order; getView recycles cells
 * through a ViewHolder tag, and getLetterAt returns the picked entry.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.Province;

import java.util.ArrayList;

public class LetterOzAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Province> letters;
    
    public LetterOzAdapter(Context context) {
        this.context = context;
        this.letters = new ArrayList<Province>();
        
        // Both ends are included, giving 12 letters: O at position 0 and Z at position 11.
        for (char ch = 'O'; ch <= 'Z'; ++ch) {
            Province item = new Province();
            // %c applied to the int code point yields a one-character string, e.g. 79 gives "O".
            item.name = String.format("%c", (int)ch);
            this.letters.add(item);
        }
    }
    
    @Override
    public int getCount() {
        return (this.letters != null) ? this.letters.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.letters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    class ViewHolder {
        Province item;
        TextView numberView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.grad_item_number, null);
            holder = new ViewHolder();
            holder.numberView = (TextView)convertView.findViewById(R.id.number);
            convertView.setTag(holder);
        } else {
            holder   = (ViewHolder)convertView.getTag();
        }
        
        Province item = this.letters.get(position);
        holder.item   = item;
        
        holder.numberView.setText(item.name);
        
        return convertView;
    }
    
    /**
     * Throws IndexOutOfBoundsException for any position outside 0..11.
     */
    public Province getLetterAt(int position) {
        return this.letters.get(position);
    }
}
