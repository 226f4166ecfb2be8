// Stand-in for MPAndroidChart v2 (not served by a registry): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/** Slices from the top clockwise, with a hole; radii are in percent of the chart radius. */
public class PieChart extends Chart<PieData> {

    private float mCenterTextSize = 12f;
    private float mTransparentCircleRadius = 55f;
    private float mHoleRadius = 50f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size is stored but no centre text is ever drawn in this stub, unlike MPAndroidChart.
     */
    public void setCenterTextSize(float size) {
        mCenterTextSize = size;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    /**
     * Slices here have no rotation by touch and no highlighting, and no legend is drawn, unlike
     * MPAndroidChart.
     */
    @Override
    protected void drawData(Canvas canvas) {
        if (mData.getDataSets().isEmpty()) {
            return;
        }
        PieDataSet set = mData.getDataSets().get(0);
        float total = 0;
        for (Entry e : set.getYVals()) {
            total += e.getVal();
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - 4 * mDensity;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float angle = 270f;
        for (int i = 0; i < set.getYVals().size(); i++) {
            Entry e = set.getYVals().get(i);
            float sweep = total > 0 ? 360f * e.getVal() / total : 0;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            angle += sweep;
        }
        mPaint.setColor(Color.argb(100, 255, 255, 255));
        canvas.drawCircle(cx, cy, r * mTransparentCircleRadius / 100f, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r * mHoleRadius / 100f, mPaint);
        angle = 270f;
        float textR = r * (1 + mHoleRadius / 100f) / 2;
        for (int i = 0; i < set.getYVals().size(); i++) {
            Entry e = set.getYVals().get(i);
            float mid = (float) Math.toRadians(angle + (total > 0 ? 180f * e.getVal() / total : 0));
            float x = cx + textR * (float) Math.cos(mid), y = cy + textR * (float) Math.sin(mid);
            drawValue(canvas, set, 0, e, x, y);
            if (e.getXIndex() < mData.getXVals().size()) {
                canvas.drawText(mData.getXVals().get(e.getXIndex()), x, y + mPaint.getTextSize(), mPaint);
            }
            angle += total > 0 ? 360f * e.getVal() / total : 0;
        }
    }
}
