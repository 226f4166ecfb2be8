// Stand-in for MPAndroidChart v2 (not served by a registry): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/** A view that holds its chart data and draws it plainly when invalidated. */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    protected String mDescription = "Description";
    /**
     * This stub never draws the legend, while MPAndroidChart draws it unless it is disabled.
     */
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
    }

    public Legend getLegend() {
        return mLegend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(12 * mDensity);
        mPaint.setColor(Color.DKGRAY);
        if (mData == null) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription, getWidth() - 4 * mDensity, getHeight() - 4 * mDensity, mPaint);
        drawData(canvas);
    }

    protected abstract void drawData(Canvas canvas);

    /** Draws an entry's value centred at (x, y) when its data set shows values. */
    protected void drawValue(Canvas canvas, DataSet<?> set, int setIndex, Entry e, float x, float y) {
        if (!set.isDrawValuesEnabled()) {
            return;
        }
        // Without a formatter this stub always shows one decimal, whereas MPAndroidChart's default
        // formatter picks the decimals from the data.
        String text = set.getValueFormatter() != null
                ? set.getValueFormatter().getFormattedValue(e.getVal(), e, setIndex, mViewPortHandler)
                : new DecimalFormat("###,###,##0.0").format(e.getVal());
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(set.getValueTextSize() * mDensity);
        mPaint.setColor(set.getValueTextColor());
        canvas.drawText(text, x, y, mPaint);
    }
}
