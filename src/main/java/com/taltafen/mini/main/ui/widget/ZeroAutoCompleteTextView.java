/*
 * An AutoCompleteTextView that filters suggestions at any text length, including no text at all.
 * It filters again on each focus change and whenever refreshFilter is called.
 */
package com.taltafen.mini.main.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 输入框无字符时也可以显示提示
 */
public class ZeroAutoCompleteTextView extends AutoCompleteTextView {

    public ZeroAutoCompleteTextView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZeroAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZeroAutoCompleteTextView(Context context) {
        super(context);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true regardless of length replaces the threshold check, so filtering can start
        // with zero characters.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Filtering runs on both gaining and losing focus, using the current text.
        performFiltering(getText(), 0);
    }

    public void refreshFilter() {
        performFiltering(getText(), 0);
    }
}
