// Stand-in for MPAndroidChart v2 (not served by a registry): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/** A chart with an x axis of labels and a left and a right y axis; draws bars and lines. */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean mDrawGridBackground = true;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Whether bars are drawn under lines. */
    protected boolean drawBarsFirst() {
        return true;
    }

    /**
     * Only the grid background, x labels, bars, dots, lines and values are drawn here. Unlike
     * MPAndroidChart, this stub draws no axis lines, grid lines or y-axis labels, ignores the
     * x-axis position and the axis grid-line and enabled settings, and offers no touch, zoom or
     * scroll.
     */
    @Override
    protected void drawData(Canvas canvas) {
        List<String> xVals = mData.getXVals();
        float pad = 16 * mDensity;
        float left = pad, top = 2 * pad, bottom = getHeight() - 2 * pad;
        float step = (getWidth() - 2 * pad) / Math.max(xVals.size(), 1);
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, getWidth() - pad, bottom, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(10 * mDensity);
        mPaint.setColor(Color.DKGRAY);
        for (int i = 0; i < xVals.size(); i++) {
            canvas.drawText(xVals.get(i), left + step * (i + 0.5f), bottom + pad, mPaint);
        }
        for (int pass = 0; pass < 2; pass++) {
            boolean bars = (pass == 0) == drawBarsFirst();
            for (int k = 0; k < mData.getDataSets().size(); k++) {
                DataSet<?> set = (DataSet<?>) mData.getDataSets().get(k);
                if ((set instanceof BarDataSet) != bars) {
                    continue;
                }
                YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
                float min = Float.isNaN(axis.getAxisMinValue()) ? 0 : axis.getAxisMinValue();
                float max = min;
                for (Object o : mData.getDataSets()) {
                    DataSet<?> s = (DataSet<?>) o;
                    for (Entry e : s.getYVals()) {
                        if (s.getAxisDependency() == axis.getAxisDependency()) {
                            max = Math.max(max, e.getVal());
                            min = Float.isNaN(axis.getAxisMinValue()) ? Math.min(min, e.getVal()) : min;
                        }
                    }
                }
                float scale = (bottom - top) / (max > min ? max - min : 1);
                Path path = new Path();
                for (int i = 0; i < set.getYVals().size(); i++) {
                    Entry e = set.getYVals().get(i);
                    float x = left + step * (e.getXIndex() + 0.5f);
                    float y = bottom - (e.getVal() - min) * scale;
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor(i));
                    if (bars) {
                        canvas.drawRect(x - step * 0.3f, y, x + step * 0.3f, bottom, mPaint);
                    } else {
                        LineDataSet line = (LineDataSet) set;
                        mPaint.setColor(line.getCircleColor());
                        canvas.drawCircle(x, y, line.getCircleRadius() * mDensity, mPaint);
                        if (i == 0) {
                            path.moveTo(x, y);
                        } else {
                            // Points are always joined by straight segments because setDrawCubic
                            // is ignored here, whereas MPAndroidChart draws curves when it is on.
                            path.lineTo(x, y);
                        }
                    }
                    drawValue(canvas, set, k, e, x, y - 4 * mDensity);
                }
                if (!bars) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(((LineDataSet) set).getLineWidth() * mDensity);
                    mPaint.setColor(set.getColor(0));
                    canvas.drawPath(path, mPaint);
                }
            }
        }
    }
}
