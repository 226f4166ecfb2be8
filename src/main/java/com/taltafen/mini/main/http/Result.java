/*
 * Carries a server status plus optional text, filled either from JSON, directly by the network
 * tasks, or through Builder. Callers test isSuccess and on failure pass an Activity to
 * handleError, which logs out, warns of maintenance or shows a toast depending on the status.
 */
package com.taltafen.mini.main.http;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.StatusMessages;
import com.taltafen.mini.main.ui.activity.LoginActivity;
import com.taltafen.mini.main.ui.dialog.BaseDialog;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用结果
 */
public class Result {

    /**
     * 结果状态码
     */
    public int statusCode;

    /**
     * Starts empty so handleError falls back to the stock status message; the Builder path can set
     * it to null, which TextUtils.isEmpty also treats as empty.
     */
    public String desc = "";

    public String detail = "";
    
    public String title;
    
    public String summary;

    /**
     * 取得结果状态码
     * 
     * @return 结果状态码
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 从json中解析数据填充到该对象
     * 
     * @param jsonObject 被解析的json对象
     * @throws JSONException 解析失败时抛出
     */
    public void parseJson(JSONObject jsonObject) throws JSONException {
        // getInt throws JSONException when status_code is missing, leaving the earlier status (the
        // tasks' -1) untouched; desc is optional and keeps its old value when absent.
        statusCode = jsonObject.getInt("status_code");
        if (jsonObject.has("desc")) {
            desc = jsonObject.getString("desc");
        }
    }

    /**
     * Works on the given Activity: 410 opens the login screen and finishes it, 900 builds a dialog
     * on it, so call this on the UI thread.
     */
    public void handleError(final Activity activity) {
        switch (statusCode) {

            case 410: {
                // Clearing the stored flag first means a later read of is_logged gives false after
                // the login screen opens.
                SmartPrefs.putBoolean(activity.getApplicationContext(), "is_logged", false);
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
                break;
            }

            case 900: {
                final BaseDialog dialog = new BaseDialog(activity);
                View contentView = dialog.inflateContent(R.layout.dialog_content_common);
                TextView text = (TextView)contentView.findViewById(R.id.text);
                text.setText("系统维护中");
                dialog.getLeftButton().setVisibility(View.GONE);
                dialog.getRightButton().setText("我知道了");
                dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // A dialog cannot be shown on a window that is closing, so it is skipped when the
                // Activity is finishing.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
                break;
            }

            default:
                // Example: status 102 with empty desc shows StatusMessages' text for 102; any
                // non-empty desc from the server is shown as it is.
                CommonUtils.showToast(activity.getApplicationContext(), TextUtils.isEmpty(desc)
                        ? StatusMessages.getStatusMessage(activity.getApplicationContext(),
                                statusCode) : desc);
                break;
        }
    }

    /**
     * 请求结果是否成功
     * 
     * @return true表示成功，false表示失败
     */
    public boolean isSuccess() {
        // Only 200 counts, so the -1, 102 and -200 values the tasks set all read as failure.
        return statusCode == 200;
    }

    public static class Builder {
        private String title;
        private String summary;
        private int statusCode;
        private String desc;

        public Result build() {
            return new Result(this);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }
    }

    public Result() {
        
    }

    /**
     * Field initializers run first, so detail keeps its empty default while desc is replaced by
     * the builder's value, possibly null.
     */
    private Result(Builder builder) {
        this.title = builder.title;
        this.summary = builder.summary;
        this.statusCode = builder.statusCode;
        this.desc = builder.desc;
    }
}
