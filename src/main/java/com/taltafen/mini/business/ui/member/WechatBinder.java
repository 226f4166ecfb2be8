/*
 * Shows a QR code for a member card. An optional tip dialog comes first and is shown until the
 * user turns it off. Next comes a request for the code's content and lifetime, and then a dialog
 * that draws the code and saves it to the gallery on a long press. When the lifetime, shortened by
 * 10 seconds, runs out, a task posted on HttpManager's handler makes the image tap-to-reload; a
 * successful reload redraws the code and removes that tap. One QrDialog and one refreshTask are
 * created per WechatBinder and reused for every later load, and dismissing the dialog cancels the
 * pending task.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.StatusMessages;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.ImageSaver;
import com.taltafen.mini.util.ImageSizeUtils;
import com.taltafen.mini.util.JsonHelper;
import com.taltafen.mini.util.QrCodeUtils;
import com.taltafen.mini.util.http.Call;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.StringCallback;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class WechatBinder {
    private Activity activity;
    private String cardNum;
    private LoadingDialog loadingDialog;
    private QrDialog qrDialog;
    private Runnable refreshTask;

    /**
     * An empty cardNum makes fetchQrCode do nothing, so no request is sent and no dialog appears.
     */
    public WechatBinder(Activity activity, String cardNum) {
        this.activity = activity;
        this.cardNum = cardNum;
    }

    /**
     * The tip shows while the preference is unset or true. Both buttons go on to load the code,
     * and "不再提示" also stores false so that later calls go straight to loadQrCode.
     */
    public void show() {
        boolean show = SmartPrefs.getBoolean2(InitApp.getAppContext(), "key_show_vip_qrcode_tip", true);
        if (show) {
            final HintDialog dialog = new HintDialog(activity);
            dialog.setMessage(R.string.vip_qrcode_tip);
            Button button = dialog.getLeftButton();
            button.setVisibility(View.VISIBLE);
            button.setText("不再提示");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadQrCode();
                    SmartPrefs.putBoolean(InitApp.getAppContext(), "key_show_vip_qrcode_tip", false);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            button = dialog.getRightButton();
            button.setText("知道了");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadQrCode();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } else {
            loadQrCode();
        }
    }

    public void loadQrCode() {
        // Drops a repeated tap so that one tap sends one request.
        if (CommonUtils.isDoubleClick()) {
            return;
        }
        fetchQrCode(new BaseAsyncTask() {
            @Override
            public void onResult(Object[] result) {
                String content = (String) result[0];
                // result[1] is the boxed expire_seconds passed by fetchQrCode. Taking off 10 makes
                // the reload prompt appear 10 s before the server's lifetime ends, for example 300
                // gives 290.
                long expire = ((Long) result[1]).longValue() - 10;
                showQrDialog(content, expire);
            }
        });
    }

    private void fetchQrCode(final BaseAsyncTask task) {
        if (!TextUtils.isEmpty(cardNum)) {
            ArrayList<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("card_num", cardNum));
            HttpManager.getInstance()
                    .newCall(HttpManager.buildUrl(ApiConfig.memberPath, ApiConfig.queryVipQrcodePath), params)
                    .enqueue(new StringCallback() {
                        @Override
                        public void onStart() {
                            // The loading dialog is created lazily and reused across requests; it
                            // is only shown if it is not already up.
                            if (loadingDialog == null) {
                                loadingDialog = new LoadingDialog(activity);
                            }
                            if (!loadingDialog.isShowing()) {
                                loadingDialog.show();
                            }
                        }

                        @Override
                        protected void onFailure(Call call, Exception e) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        protected boolean shouldNotify(Call call) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            return false;
                        }

                        @Override
                        protected void onResponse(Call call, Result result) {
                            // On status 200, the summary is parsed as JSON and "url" and
                            // "expire_seconds" are handed to task. Otherwise a HintDialog shows
                            // desc, or the standard message for the status code when desc is
                            // empty. The loading dialog is dismissed after either path.
                            if (result.statusCode == 200) {
                                JsonParser parser = JsonHelper.getJsonParser();
                                JsonObject jsonObject = parser.parse(result.summary).getAsJsonObject();
                                String url = jsonObject.get("url").getAsString();
                                long expire = jsonObject.get("expire_seconds").getAsLong();
                                if (task != null) {
                                    task.onResult(url, expire);
                                }
                            } else {
                                String desc = result.desc;
                                HintDialog dialog = new HintDialog(activity,
                                        TextUtils.isEmpty(desc) ?
                                                StatusMessages.getStatusMessage(InitApp.getAppContext(), result.statusCode) : desc);
                                dialog.show();
                            }
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
        }
    }

    private void showQrDialog(String content, long expire) {
        // Returns without showing anything once the activity is gone or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (TextUtils.isEmpty(content)) {
            CommonUtils.showToast(activity, "二维码为空");
        } else {
            // On the first load, the dialog draws content itself in its constructor. On later
            // loads it redraws, restores the save tip and drops the tap-to-reload listener left by
            // an earlier expiry.
            if (qrDialog == null) {
                qrDialog = new QrDialog(activity, content);
                // When the code expires, replaces the tip with "点击二维码刷新" and makes a tap on the
                // image fetch a new code.
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        qrDialog.setTip("点击二维码刷新");
                        qrDialog.setRefreshListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadQrCode();
                            }
                        });
                    }
                };

                // Cancels a pending expiry task, so it does not change a dialog that is no longer
                // visible.
                qrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        HttpManager.getInstance().getHandler().removeCallbacks(refreshTask);
                    }
                });
            } else {
                qrDialog.refresh(content);
                qrDialog.setTip("长按保存图片到相册");
                qrDialog.setRefreshListener(null);
            }
            // Converts seconds to milliseconds, for example 290 becomes a 290000 ms delay.
            HttpManager.getInstance().getHandler().postDelayed(refreshTask, expire * 1000);
            if (!qrDialog.isShowing()) {
                qrDialog.show();
            }
        }
    }

    /**
     * Builds the QR bitmap on a pool thread and sets it on the image from that view's own queue. A
     * long press saves the last bitmap built.
     */
    private class QrDialog extends Dialog {
        private Bitmap qrBitmap;
        private ImageSizeUtils.ImageSize imageSize;
        private Context context;
        private String content;
        final private SimpleDraweeView qrImage;
        final private TextView tipView;

        public QrDialog(final Context context, String content) {
            super(context, R.style.BaseDialog);
            this.context = context;
            setContentView(R.layout.dialog_share_qr);
            setCanceledOnTouchOutside(true);
            setCancelable(true);

            this.content = content;
            qrImage = (SimpleDraweeView) findViewById(R.id.img);
            loadQrCode();
            tipView = (TextView) findViewById(R.id.tv_tip);
            TextView title = (TextView) findViewById(R.id.title);
            // Hides the button row and leaves only the title, image and tip.
            findViewById(R.id.btn_container).setVisibility(View.GONE);
            title.setText("会员二维码");
            tipView.setVisibility(View.VISIBLE);
            tipView.setText("长按保存图片到相册");
            qrImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Before the first bitmap is built, a long press does nothing but is still
                    // consumed.
                    if (qrBitmap != null) {
                        ImageSaver.saveBitmap(context, qrBitmap);
                        CommonUtils.showToast(context, "已保存到系统相册");
                    }
                    return true;
                }
            });
        }

        /**
         * Replaces the encoded content and rebuilds the bitmap; the caller sets the tip and the
         * click listener.
         */
        public void refresh(String content) {
            this.content = content;
            loadQrCode();
        }

        public void setTip(String tip) {
            tipView.setText(tip);
        }

        public void setRefreshListener(View.OnClickListener l) {
            if (qrImage != null) {
                qrImage.setOnClickListener(l);
            }
        }

        /**
         * Measures qrImage once and caches the size, so every redraw uses the same width and
         * height. qrImage.post applies the finished bitmap to the view.
         */
        private void loadQrCode() {
            HttpManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (imageSize == null) {
                        imageSize = ImageSizeUtils.getImageSize(qrImage);
                    }
                    qrBitmap = QrCodeUtils.createQrCode(content, imageSize.width, imageSize.height);
                    qrImage.post(new Runnable() {
                        @Override
                        public void run() {
                            qrImage.setImageBitmap(qrBitmap);
                        }
                    });
                }
            });
        }
    }
}
