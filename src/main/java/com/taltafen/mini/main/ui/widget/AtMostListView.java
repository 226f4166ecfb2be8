/*
 * A list view that measures itself to the full height of its rows and never needs to scroll
 * internally.
 */
package com.taltafen.mini.main.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 设置了Wrap_Content的ListView能自动适应子条目而展开而不出现滚动条
 */
public class AtMostListView extends ListView {

    public AtMostListView(Context context) {
        super(context);
    }

    public AtMostListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AtMostListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Integer.MAX_VALUE >> 2 fills the 30-bit size field of a MeasureSpec. Under AT_MOST, every
     * row is measured, and the width spec passes through untouched.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // 设置为最大可显示的高度
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
