/*
 * A dialog in the BaseDialog style showing the dialog_http_loading layout. The back key and
 * outside touches do not dismiss it, so only code can close it.
 */
package com.taltafen.mini.main.ui.widget;

import android.app.Dialog;
import android.content.Context;

import com.taltafen.mini.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.BaseDialog);

        setContentView(R.layout.dialog_http_loading);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
