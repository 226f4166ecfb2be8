/*
 * An expandable list that measures itself tall enough for all of its expanded rows, so it has
 * nothing to scroll itself.
 */
package com.taltafen.mini.main.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * ExpandableListView能自动适应子条目而展开而不出现滚动条, 默认能显示多远就多远的内容
 */
public class AtMostExpandableListView extends ExpandableListView {
    public AtMostExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AtMostExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Integer.MAX_VALUE >> 2 is the largest size that fits in the 30 size bits of a MeasureSpec.
     * AT_MOST with it lets the list grow to its full content height. The width spec is passed on
     * unchanged.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置为最大可显示的高度
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST));
    }
}
