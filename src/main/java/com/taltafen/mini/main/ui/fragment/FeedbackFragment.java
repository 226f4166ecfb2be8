/*
 * Lets the user send contact details and feedback text through FeedbackTask, and closes the
 * activity when the server answers 200. It also copies the displayed QQ and WeChat text to the
 * clipboard and shows a WeChat QR dialog whose image can be saved to the gallery with a long
 * press. The fragment itself is the click listener for the copy and QR views, and it dispatches on
 * view id. feedbackTask is non-null while a request is pending, which stops duplicate submissions.
 * The QR dialog is created on first use and reused after that.
 */
package com.taltafen.mini.main.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.R;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.network.FeedbackTask;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.response.ResponseFeedback;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.ImageLoader;
import com.taltafen.mini.util.ImageSaver;
import com.facebook.drawee.view.SimpleDraweeView;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = FeedbackFragment.class.getSimpleName();

    private Activity activity;
    private Context appContext;
    /**
     * Non-null from submitFeedback until its result callback, and it blocks a second request
     * during that time.
     */
    private FeedbackTask feedbackTask = null;
    private TextView qqView;
    private TextView wxView;
    /**
     * Built lazily by showQrDialog and reused for later taps.
     */
    private ShareQrDialog qrDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        setupViews(rootView);

        // viewCreated is set before visible is checked, so an earlier onShow call can finish its
        // view-dependent part now.
        viewCreated = true;
        if (visible) {
            onShow();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (!viewCreated) {
            return;
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void setupViews(final View rootView) {
        ActionBar actionBar = ((ActionBar) rootView.findViewById(R.id.action_bar));
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity is read at click time, so a click after detach does nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                }
            }
        });

        rootView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inputs are looked up at click time from the captured rootView, which is why
                // setupViews takes it as final.
                EditText userTextView = (EditText) rootView.findViewById(R.id.user);
                EditText contentTextView = (EditText) rootView.findViewById(R.id.content);
                String user = userTextView.getText().toString().trim();
                String content = contentTextView.getText().toString().trim();

                // Checks run in this order and only the first failure is reported. For example, an
                // empty contact hides a too-long content. Lengths are counted after trimming, so a
                // 31-character contact is rejected but one of 30 passes.
                if (TextUtils.isEmpty(user)) {
                    CommonUtils.showToast(activity, "联系方式不能为空",Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(content)) {
                    CommonUtils.showToast(activity, "反馈内容不能为空",Toast.LENGTH_SHORT);
                } else if (user.length() > 30) {
                    CommonUtils.showToast(activity, "联系方式长度不能超过30个字符",Toast.LENGTH_SHORT);
                } else if (content.length() > 200) {
                    CommonUtils.showToast(activity, "反馈内容限制为200字以内",Toast.LENGTH_SHORT);
                } else {
                    submitFeedback(user, content);
                }
            }
        });

        // These views hold the text that the copy buttons put on the clipboard, read at the moment
        // of the click.
        qqView = (TextView) rootView.findViewById(R.id.tv_qq);
        wxView = (TextView) rootView.findViewById(R.id.tv_wx);

        ((TextView) rootView.findViewById(R.id.tv_copy_qq)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.tv_copy_wx)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.tv_qr_code)).setOnClickListener(this);
    }

    private void submitFeedback(String user, String content) {
        // A tap while a request is pending is ignored, and the newly entered text is not sent.
        if (feedbackTask == null) {
            feedbackTask = new FeedbackTask(activity, new FeedbackTask.FeedbackListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, ResponseFeedback response) {
                    // Cleared before the activity check, so a later submit can start a new request
                    // even when this result is discarded.
                    feedbackTask = null;
                    final Activity activity = getActivity();
                    // If the fragment has left its activity or the activity is finishing, the
                    // result is dropped with no toast.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only status 200 counts as success and closes the screen. Every other
                            // code goes to result.handleError.
                            if (result.statusCode == 200) {
                                CommonUtils.showToast(activity, "反馈成功！",Toast.LENGTH_SHORT);
                                activity.finish();
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            }, user, content);
            feedbackTask.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_copy_qq:
                // The clipboard gets whatever qqView shows at this moment, and the toast is shown
                // only when the service was found.
                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null) {
                    cmb.setText(qqView.getText().toString());
                    CommonUtils.showToast(appContext, "QQ已复制到剪切板");
                }
                break;
            case R.id.tv_copy_wx:
                ClipboardManager cmb2 = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb2 != null) {
                    cmb2.setText(wxView.getText().toString());
                    CommonUtils.showToast(appContext, "微信已复制到剪切板");
                }
                break;
            case R.id.tv_qr_code:
                showQrDialog();
                break;
        }
    }

    private void showQrDialog() {
        // The dialog is built on first use and its views are set up once, so later calls only show
        // it again.
        if (qrDialog == null) {
            qrDialog = new ShareQrDialog(activity);
        }
        qrDialog.show();
    }

    /**
     * A dialog that displays the WeChat QR image from ApiConfig.supportWechatImageUrl in a
     * SimpleDraweeView. A long press on the image downloads the same URL as a bitmap and saves it
     * to the gallery.
     */
    class ShareQrDialog extends Dialog {

        private Context context;
        private final SimpleDraweeView qrImage;
        private Bitmap qrBitmap;

        public ShareQrDialog(final Context context) {
            super(context, R.style.BaseDialog);

            this.context = context;
            setContentView(R.layout.dialog_share_qr);
            setCanceledOnTouchOutside(true);
            setCancelable(true);

            qrImage = (SimpleDraweeView) findViewById(R.id.img);
            TextView tip = (TextView) findViewById(R.id.tv_tip);
            TextView titleView = (TextView) findViewById(R.id.title);
            // The dialog's button row is hidden, leaving the title, the image and the long-press
            // tip.
            findViewById(R.id.btn_container).setVisibility(View.GONE);
            titleView.setText("微信二维码");

            tip.setVisibility(View.VISIBLE);
            tip.setText("长按保存图片到相册");

            qrImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The bitmap is downloaded separately through ImageLoader rather than read
                    // from the drawee view. Both callbacks post to qrImage so that the toasts and
                    // the save run on the UI thread.
                    ImageLoader.downloadBitmap(context, ApiConfig.supportWechatImageUrl, new BaseAsyncTask() {
                        @Override
                        public void onError(Object o) {
                            qrImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    CommonUtils.showToast(context, "保存失败");
                                }
                            });
                        }

                        @Override
                        public void onComplete(Object[] objects) {
                            // qrBitmap keeps the last non-null result. If this download yields
                            // null, a bitmap from an earlier long press is saved instead, and with
                            // none nothing is saved or shown.
                            if (objects[0] != null) {
                                qrBitmap = (Bitmap) objects[0];
                            }
                            qrImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (qrBitmap != null) {
                                        ImageSaver.saveBitmap(context, qrBitmap);
                                        CommonUtils.showToast(context, "已保存到系统相册");
                                    }
                                }
                            });
                        }
                    });
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

            // The drawee view loads and shows the image from this URL, the same one used for
            // saving.
            qrImage.setImageURI(ApiConfig.supportWechatImageUrl);
        }
    }
}
