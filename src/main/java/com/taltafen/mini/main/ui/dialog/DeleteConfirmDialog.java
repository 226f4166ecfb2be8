/*
 * Delete confirmation dialog: the fixed confirm string is the message, and the caller's text fills
 * an inflated content view.
 */
package com.taltafen.mini.main.ui.dialog;

import android.content.Context;
import android.widget.TextView;

import com.taltafen.mini.R;

public class DeleteConfirmDialog extends BaseDialog {

    public DeleteConfirmDialog(Context context, CharSequence message) {
        super(context);

        setMessage(R.string.dialog_delete_confirm);
        ((TextView) inflateContent(R.layout.dialog_content_delete_confirm)
                .findViewById(R.id.text)).setText(message);
    }

}
