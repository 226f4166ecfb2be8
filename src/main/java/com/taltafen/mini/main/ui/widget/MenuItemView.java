/*
 * A clickable row inflated from view_menu_item, whose text and icon come from the menu_item XML
 * attributes at positions 0 and 1.
 */
package com.taltafen.mini.main.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltafen.mini.R;

public class MenuItemView extends LinearLayout {
    private TextView textView;

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_menu_item, this);
        // A clickable view consumes touches and shows a pressed state, even without a click
        // listener of its own.
        this.setClickable(true);

        // if attribute set exist, read attr to styleable
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(
                    attrs, R.styleable.menu_item);
            // getString returns null when the attribute is absent, and setText(null) then shows
            // empty text.
            CharSequence text = ta.getString(0);

            textView = (TextView) findViewById(R.id.text);
            textView.setText(text);

            // With no drawable attribute, the icon keeps whatever the layout gives it.
            Drawable drawable = ta.getDrawable(1);
            ImageView icon = (ImageView) findViewById(R.id.icon);
            if (drawable != null) {
                icon.setImageDrawable(drawable);
            }

            ta.recycle();
        }
    }
}
