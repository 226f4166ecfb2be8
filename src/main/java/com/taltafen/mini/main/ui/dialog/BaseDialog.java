/*
 * Base for the app's modal dialogs. It inflates a message view, a content container and two
 * buttons, and blocks cancel by outside touch and by the default Back handling, so its own key
 * listener closes it when Back is released. The left button dismisses by default, while the right
 * one has no listener until a subclass or caller sets one. show and dismiss swallow exceptions,
 * and dismiss acts only while the dialog is showing.
 */
package com.taltafen.mini.main.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltafen.mini.R;

public class BaseDialog extends Dialog implements DialogInterface.OnKeyListener {

    public final Context context;

    private TextView messageView;

    public LinearLayout contentLayout;

    public Button leftButton;

    public Button rightButton;

    @SuppressWarnings("unused")
    private static final String TAG = BaseDialog.class.getSimpleName();

    public BaseDialog(Context context) {
        super(context, R.style.BaseDialog);

        this.context = context;

        setContentView(R.layout.dialog_base);
        setCancelable(false); // 手机的返回键点空白，都不会消失
        setCanceledOnTouchOutside(false); // 触摸外部无效
        // Because cancel is disabled, this listener is what lets Back close the dialog.
        setOnKeyListener(this);

        messageView = (TextView) findViewById(R.id.message);
        contentLayout = (LinearLayout) findViewById(R.id.content);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);

        // The default left action only dismisses; callers can replace this listener.
        getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessage(CharSequence value) {
        messageView.setText(value);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public Button getRightButton() {
        return rightButton;
    }

    public Button getLeftButton() {
        return leftButton;
    }

    /**
     * getPositiveButton and getConfirmButton return the same right button, and getNegativeButton
     * returns the left one.
     */
    public Button getPositiveButton() {
        return rightButton;
    }

    public Button getConfirmButton() {
        return rightButton;
    }

    public Button getNegativeButton() {
        return leftButton;
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void dismiss() {
        // A dialog that is not showing is skipped, so a second dismiss call does nothing.
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every key event except a released non-back key is consumed
        boolean consumeEvent = true;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss();
            } else {
                consumeEvent = false;
            }
        }
        return consumeEvent;
    }

    public View addContent(View view) {
        contentLayout.addView(view);
        return view;
    }

    public View inflateContent(int resource) {
        // Inflated with a null parent, so the root's XML layout params are dropped and addView
        // gives it the container's defaults.
        return addContent(getLayoutInflater().inflate(resource, null));
    }

}
