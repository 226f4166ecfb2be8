/*
 * A focusable popup of fixed height 35dp that is dismissed by outside touches. showAtAnchor places
 * it so that its top lines up with the anchor's top and its left edge sits 273dp left of the
 * anchor's left edge.
 */
package com.taltafen.mini.ui.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.taltafen.mini.InitApp;
import com.taltafen.mini.util.CommonUtils;

public class ActionPopupWindow extends PopupWindow {

    private View.OnClickListener clickListener;

    public ActionPopupWindow(View contentView, View.OnClickListener clickListener) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, CommonUtils.dpToPx(InitApp.getAppContext(), 35.0F), true);
        this.clickListener = clickListener;
        // A non-null background is needed for outside touches to dismiss the popup on older
        // Android versions; the transparent color keeps the content's own look.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
    }

    public void showAtAnchor(View anchorView) {
        int[] pos = new int[2];
        anchorView.getLocationOnScreen(pos);
        int yOffSet = pos[1];
        // Both offsets are absolute screen coordinates. Example: if dpToPx turns 273dp into 819px
        // on a 3.0-density screen, an anchor at x=900 puts the popup at x=81.
        int xOffSet = pos[0] - CommonUtils.dpToPx(InitApp.getAppContext(), 273.0F);
        showAtLocation(anchorView, Gravity.NO_GRAVITY, xOffSet, yOffSet);
    }
}
