// Stand-in for MPAndroidChart v2 (not served by a registry): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

import java.util.Arrays;

/** Bars and lines in one chart, drawn in the given order. */
public class CombinedChart extends BarLineChartBase<CombinedData> {

    public enum DrawOrder {
        BAR, BUBBLE, LINE, CANDLE, SCATTER
    }

    private DrawOrder[] mDrawOrder = {DrawOrder.BAR, DrawOrder.BUBBLE, DrawOrder.LINE, DrawOrder.CANDLE, DrawOrder.SCATTER};
    private boolean mDrawBarShadow = false;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawOrder(DrawOrder[] order) {
        if (order != null && order.length > 0) {
            mDrawOrder = order;
        }
    }

    @Override
    protected boolean drawBarsFirst() {
        return Arrays.asList(mDrawOrder).indexOf(DrawOrder.LINE) < 0
                || Arrays.asList(mDrawOrder).indexOf(DrawOrder.BAR) < Arrays.asList(mDrawOrder).indexOf(DrawOrder.LINE);
    }
}
