/*
 * A TextView that works out the blank space left between its last line's bottom and the bottom of
 * that line's text, and reports it through LineSpaceExtra.
 */
package com.taltafen.mini.main.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class LineSpaceExtraCompatTextView extends TextView implements LineSpaceExtra {

	private static final String TAG = LineSpaceExtraCompatTextView.class.getSimpleName();
	private Rect textBounds = new Rect();

	public LineSpaceExtraCompatTextView(Context context) {
		this(context, null);
	}

	public LineSpaceExtraCompatTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LineSpaceExtraCompatTextView(Context context, AttributeSet attrs,
										int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getSpaceExtra() {
		return computeExtraSpace();
	}

	public int computeExtraSpace() {
		// This holds the index of the last line. With no lines it is -1, which skips the block and
		// returns 0.
		int lineCount = getLineCount() - 1;
		int heightSpace = 0;
		if (lineCount >= 0) {
			final Layout layout = getLayout();
			// getLineBounds fills textBounds with the last line's box and returns that line's
			// baseline.
			final int baseline = getLineBounds(lineCount, textBounds);
			// 计算最后一行的bottom位置与文字下沿(baseline + descent)之间的差值
			if (getMeasuredHeight() == getLayout().getHeight()) {
				heightSpace = textBounds.bottom
						- (baseline + layout.getPaint().getFontMetricsInt().descent);
			}
		}
		// Each call is logged, including every getSpaceExtra call.
		Log.i(TAG, "extra space:" + heightSpace);
		return heightSpace;
	}
}
