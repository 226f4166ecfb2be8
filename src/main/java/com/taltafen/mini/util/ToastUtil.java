/*
 * Two names for the same call: each passes its context and text straight to CommonUtils.showToast.
 */
package com.taltafen.mini.util;

import android.content.Context;

public class ToastUtil {

    public static void show(Context context, String text) {
        CommonUtils.showToast(context, text);
    }

    public static void showToast(Context context, String text) {
        CommonUtils.showToast(context, text);
    }
}
