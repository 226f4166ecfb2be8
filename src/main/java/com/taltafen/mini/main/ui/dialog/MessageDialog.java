/*
 * BaseDialog with the given text as its message and nothing else set.
 */
package com.taltafen.mini.main.ui.dialog;

import android.content.Context;

public class MessageDialog extends BaseDialog {

    public MessageDialog(Context context, CharSequence message) {
        super(context);

        setMessage(message);
    }

}
