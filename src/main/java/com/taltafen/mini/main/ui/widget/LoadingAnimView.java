/*
 * A vertically centred loading indicator: a frame-animated icon, a text line, and a dot line that
 * cycles through one, two and three dots every 300 ms. Both animations start when the window
 * becomes visible and stop when it is hidden, driven by onWindowVisibilityChanged. The dots come
 * from a Handler that re-sends itself a delayed message whose arg1 is a running counter.
 */
package com.taltafen.mini.main.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltafen.mini.R;

public class LoadingAnimView extends LinearLayout {
    private Context appContext;
    private ImageView loadingIcon;
    private TextView loadingText;
    private TextView loadingSymbol;

    public LoadingAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated with the application context, so its views take their styling
        // from that context rather than from the one passed in.
        appContext = context.getApplicationContext();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        inflate(appContext, R.layout.view_loading_anim, this);
        bindViews();
    }

    public void setLoadingText(int resourceId) {
        loadingText.setText(resourceId);
    }

    private void bindViews() {
        loadingIcon = (ImageView) findViewById(R.id.loading_icon);
        loadingText = (TextView) findViewById(R.id.loading_text);
        loadingSymbol = (TextView) findViewById(R.id.loading_symbol);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == VISIBLE) {
            // The loading_icon drawable must be an AnimationDrawable, or this cast throws.
            AnimationDrawable indicatorDrawable = (AnimationDrawable) loadingIcon.getDrawable();
            indicatorDrawable.start();
            // Starts the dot cycle with the counter at 0.
            animHandler.sendMessage(animHandler.obtainMessage(1, 0, 0));
        } else {
            AnimationDrawable indicatorDrawable = (AnimationDrawable) loadingIcon.getDrawable();
            indicatorDrawable.stop();
            // Dropping the pending tick ends the loop. Without it, the handler would keep
            // rescheduling itself while the window is hidden.
            animHandler.removeMessages(1);
        }
    }

    /**
     * A Handler built with no arguments binds to the constructing thread's looper, so
     * handleMessage runs on that thread.
     */
    final AnimHandler animHandler = new AnimHandler();

    class AnimHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The counter mod 3 gives 0 to 2 extra dots: 0 shows ".", 1 shows "..", 2
                    // shows "...", and 3 shows "." again.
                    int dotNum = msg.arg1 % 3;

                    StringBuilder sb = new StringBuilder();
                    sb.append(".");
                    for (int i = 0; i < dotNum; i++) {
                        sb.append(".");
                    }
                    loadingSymbol.setText(sb);
                    // Each tick schedules the next one with the counter plus one, so the loop only
                    // stops through removeMessages.
                    sendMessageDelayed(obtainMessage(1, msg.arg1 + 1, 0), 300);
                    break;

                default:
                    break;
            }
        }
    }
}
