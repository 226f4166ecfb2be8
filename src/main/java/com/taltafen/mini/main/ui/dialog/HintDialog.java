/*
 * Builds one-button notices: the left button is hidden and the right one dismisses. The short
 * constructors pass a null Result, so their default message is always used.
 */
package com.taltafen.mini.main.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.taltafen.mini.main.http.Result;

/**
 * 单按钮提示Dialog，优先显示结果中的描述
 */
public class HintDialog extends BaseDialog {

    /**
     * Here the default is a string resource id; a null Result or an empty desc falls back to it.
     */
    public HintDialog(Context context, Result result, int defaultMsg) {
        super(context);

        if (result != null && !TextUtils.isEmpty(result.desc)) {
            setMessage(result.desc);
        } else {
            setMessage(defaultMsg);
        }
        getLeftButton().setVisibility(View.GONE);
        getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Same as the int form, but the default is literal text.
     */
    public HintDialog(Context context, Result result, String defaultMsg) {
        super(context);

        if (result != null && !TextUtils.isEmpty(result.desc)) {
            setMessage(result.desc);
        } else {
            setMessage(defaultMsg);
        }
        getLeftButton().setVisibility(View.GONE);
        getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public HintDialog(Context context) {
        this(context, "");
    }

    public HintDialog(Context context, int defaultMsg) {
        this(context, null, defaultMsg);
    }

    public HintDialog(Context context, String defaultMsg) {
        this(context, null, defaultMsg);
    }

}
