/*
 * Draws a camera viewfinder overlay. The area around a centered square is dimmed with
 * half-transparent black, green corner brackets mark the square, and a white hint line sits in its
 * middle. The square's side is half the view width in portrait and half the height otherwise,
 * using the orientation read once at construction. setText swaps the hint and asks for a redraw.
 */
package com.taltafen.mini.recog.plate;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class PlateIndicator extends View {
    private String   hintText = "请将车牌对准此取景框";
    private int      orientation;
    private Paint    maskPaint;
    private Paint borderPaint, textPaint;


    public PlateIndicator(Context context) {
        super(context);
        initPaints();
    }

    public PlateIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // Orientation is read only here, so a later configuration change alters the square's size
        // only if the view is created again.
        orientation = getResources().getConfiguration().orientation;

        maskPaint = new Paint();
        maskPaint.setColor(Color.argb(128, 0, 0, 0));

        borderPaint = new Paint();
        borderPaint.setColor(Color.rgb(0, 255, 0));
        borderPaint.setStrokeWidth(4f);
        borderPaint.setAntiAlias(true);

        textPaint = new Paint();  
        textPaint.setColor(Color.rgb(255, 255, 255));  
        textPaint.setTextSize(40f);  
        textPaint.setStyle(Paint.Style.FILL);  
        textPaint.setTextAlign(Paint.Align.CENTER);
  
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        int halfSize;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // For example, a portrait canvas of 1080x1920 gives halfSize 270, so the square spans
            // x 270 to 810 and y 690 to 1230.
            halfSize = (int)(w * 0.25f);
        } else {
            halfSize = (int)(h * 0.25f);
        }
        int lCenter = w / 2 - halfSize, rCenter = w / 2 + halfSize;
        int tCenter = h / 2 - halfSize, bCenter = h / 2 + halfSize;

        // Dim everything outside the centered square
        canvas.drawRect(0, 0, w, tCenter, maskPaint);
        // The side bands reach bCenter + 1 and the right band starts at rCenter + 1. Together with
        // the top and bottom bands, they dim everything outside the square without overlapping
        // each other.
        canvas.drawRect(0, tCenter, lCenter, bCenter + 1, maskPaint);
        canvas.drawRect(rCenter + 1, tCenter, w, bCenter + 1, maskPaint);
        canvas.drawRect(0, bCenter + 1, w, h, maskPaint);


        // Corner brackets of the viewfinder
        int slotSize = 50;
        // Each bracket arm is a fixed 50 pixels long, whatever the size of the view.
        canvas.drawLine(lCenter, tCenter, lCenter + slotSize, tCenter, borderPaint);
        canvas.drawLine(lCenter, tCenter, lCenter, tCenter + slotSize, borderPaint);
        canvas.drawLine(rCenter, tCenter, rCenter - slotSize, tCenter, borderPaint);
        canvas.drawLine(rCenter, tCenter, rCenter, tCenter + slotSize, borderPaint);
        canvas.drawLine(lCenter, bCenter, lCenter + slotSize, bCenter, borderPaint);
        canvas.drawLine(lCenter, bCenter, lCenter, bCenter - slotSize, borderPaint);
        canvas.drawLine(rCenter, bCenter, rCenter - slotSize, bCenter, borderPaint);
        canvas.drawLine(rCenter, bCenter, rCenter, bCenter - slotSize, borderPaint);

        // With center alignment, x marks the middle of the text, but y is its baseline, so the
        // hint sits just above the vertical center.
        canvas.drawText(hintText, w / 2, h / 2, textPaint);

    }

    public void setText(String s) {
        // invalidate schedules onDraw so the new hint shows up. It must be called on the UI
        // thread.
        hintText = s;
        invalidate();
    }

}
