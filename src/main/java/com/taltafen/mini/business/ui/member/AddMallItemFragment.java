/*
 * Screen for creating a mall coupon item. The user fills in a title, exchange score, price and
 * number of valid days, can attach an image from the gallery or the camera, and submits. onClick
 * validates the inputs in a fixed order and passes the parsed values to submitCoupon, which runs
 * an AddMallItemTask behind a loading dialog and finishes the activity on status 200. The image is
 * sent as a file path: onActivityResult turns the returned Uri into imagePath through getRealPath,
 * and resetImage clears it. ImageSourceDialog starts the picker or the camera with request codes 7
 * and 8, which onActivityResult matches.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltafen.mini.Callback;
import com.taltafen.mini.PermissionHelper;
import com.taltafen.mini.R;
import com.taltafen.mini.business.request.AddMallItemTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

public class AddMallItemFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AddMallItemFragment.class.getSimpleName();

    /**
     * Set in onAttach; the task is given appContext, not this activity.
     */
    private Activity activity;
    private Context appContext;

    /**
     * Non-null while a submission is running. submitCoupon checks it to ignore repeated taps, and
     * the task's onResult clears it.
     */
    private AddMallItemTask addTask = null;
    private LoadingDialog loadingDialog;

    private TextView couponTitle;
    private TextView scoreInput;
    private TextView priceInput;
    private TextView expirationInput;

    private TextView selectImgText;
    private SimpleDraweeView imageView;
    private ImageView deleteButton;
    /**
     * Output Uri created in takePhoto and read back when request 8 returns, so it must be set
     * before the camera result arrives.
     */
    private Uri cameraUri;
    /**
     * File path sent with the item; null until an image is chosen.
     */
    private String imagePath;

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
        View view = inflater.inflate(R.layout.fragment_add_mall_item, container, false);
        initViews(view);

        // viewCreated and visible belong to BaseFragment. If the fragment became visible before
        // its view existed, onShow is replayed here.
        viewCreated = true;
        if (visible) {
            onShow();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {

        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View rootView) {
        ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.action_bar);
        // The back button finishes the hosting activity with the slide-out animation.
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });

        couponTitle = (TextView) rootView.findViewById(R.id.coupon_title);
        scoreInput = (TextView) rootView.findViewById(R.id.score);
        priceInput = (TextView) rootView.findViewById(R.id.coupon_price);
        expirationInput = (TextView) rootView.findViewById(R.id.expiration);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);

        selectImgText = (TextView) rootView.findViewById(R.id.select_img);
        imageView = (SimpleDraweeView) rootView.findViewById(R.id.img);
        deleteButton = (ImageView) rootView.findViewById(R.id.btn_delete);

        selectImgText.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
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
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    // All four fields are trimmed, so input made only of spaces counts as empty.
                    String title = couponTitle.getText().toString().trim();
                    String price = priceInput.getText().toString().trim();
                    String score = scoreInput.getText().toString().trim();
                    String expiration = expirationInput.getText().toString().trim();

                    // Checks run in order and stop at the first failure, each with its own toast;
                    // zero or negative values fail the > 0 checks. A number that does not parse,
                    // such as "1.5" for the score or "abc" for the price, throws
                    // NumberFormatException and shows the generic number toast instead.
                    try {
                        if (TextUtils.isEmpty(title)) {
                            CommonUtils.showToast(getActivity(), "优惠券名称不能为空");
                        } else if (TextUtils.isEmpty(price)) {
                            CommonUtils.showToast(getActivity(), "请填写抵用金额");
                        } else if (Float.valueOf(price) <= 0F) {
                            CommonUtils.showToast(getActivity(), "抵用金额需大于0");
                        } else if (TextUtils.isEmpty(score)) {
                            CommonUtils.showToast(getActivity(), "请填写兑换积分");
                        } else if (Integer.valueOf(score) <= 0) {
                            CommonUtils.showToast(getActivity(), "兑换积分需大于0");
                        } else if (TextUtils.isEmpty(expiration)) {
                            CommonUtils.showToast(getActivity(), "请填有效天数");
                        } else if (Integer.valueOf(expiration) <= 0) {
                            CommonUtils.showToast(getActivity(), "有效天数需大于0");
                        } else {
                            // imagePath is null here when no image was chosen, its path could not
                            // be read, or after resetImage.
                            submitCoupon(title, Integer.valueOf(score), Float.valueOf(price), Integer.valueOf(expiration));
                        }
                    } catch (NumberFormatException e) {
                        CommonUtils.showToast(getActivity(), "请输入有效的数字");
                    }
                    break;
                case R.id.select_img:
                    new ImageSourceDialog(getContext()).show();
                    break;
                case R.id.btn_delete:
                    resetImage();
                    break;
            }
        }
    }

    private void submitCoupon(String title, int score, float price, int expiration) {
        // A tap while a task is already running does nothing, so there is only one request and one
        // loading dialog at a time.
        if (addTask == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.show();

            // The task calls these callbacks on its worker thread, which is why the UI work below
            // is posted with runOnUiThread.
            addTask = new AddMallItemTask(appContext, new AddMallItemTask.AddMallItemCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final Result result) {
                    // Cleared first so that a new submission is possible even when the screen is
                    // gone and the rest is skipped.
                    addTask = null;
                    final Activity activity = getActivity();
                    // No UI work is done once the activity is detached or finishing.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog closes on every reply; only 200 closes the screen.
                            loadingDialog.dismiss();
                            if (result.statusCode == 200) {
                                CommonUtils.showToast(activity, "添加商品成功");
                                activity.finish();
                            } else {
                                // Any status other than 200 goes to Result.handleError. The screen
                                // stays open, and because addTask is null again, the user can
                                // resubmit.
                                result.handleError(activity);
                            }
                        }
                    });
                }
            }, title, score, price, expiration, imagePath);
            addTask.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7: image picked from the gallery, 8: image taken with the camera
        switch (requestCode) {
            // Gallery pick: the Uri comes from the returned Intent. Other request codes, and
            // results that are not RESULT_OK, change nothing.
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImageUri = data.getData();
                    // The preview uses the Uri even when getRealPath returns null, so an image can
                    // be on screen while imagePath is null.
                    imagePath = getRealPath(selectedImageUri);
                    showImage(selectedImageUri);
                }
                break;
            // Camera shot: the Uri is cameraUri, set in takePhoto before the camera was launched.
            case 8:
                if (resultCode == Activity.RESULT_OK) {
                    imagePath = getRealPath(cameraUri);
                    showImage(cameraUri);
                }
                break;
        }
    }

    /**
     * Returns the MediaStore DATA column of the first row for the Uri, which is the file path sent
     * with the item, or null when no cursor or DATA column is available. The query must return
     * at least one row.
     */
    private String getRealPath(Uri selectedImageUri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projection[0]);
            String filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
            return filePath;
        } finally {
            // Closed in finally so the cursor is released whether the read succeeds or throws.
            cursor.close();
        }
    }

    private void showImage(Uri uri) {
        // Shows the preview and delete button and hides the select prompt; resetImage reverses
        // these three states.
        imageView.setVisibility(View.VISIBLE);
        selectImgText.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        ImageLoader.loadImage(uri, imageView);
    }

    private void resetImage() {
        imagePath = null;
        imageView.setVisibility(View.INVISIBLE);
        selectImgText.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        // load the default placeholder drawable
        ImageLoader.loadImage(Uri.parse("res://" + getActivity().getPackageName() + "/2130837657"), imageView);
    }

    private class ImageSourceDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

        public ImageSourceDialog(Context context) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_img_select_mode);
            // Neither a back-cancel nor a touch outside closes it; only onKey and the button
            // handlers dismiss it.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            setOnKeyListener(this);

            findViewById(R.id.add_from_camera).setOnClickListener(this);
            findViewById(R.id.add_from_gallery).setOnClickListener(this);
            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Every key-down is consumed. On key-up only back is handled, and it dismisses the
            // dialog; other keys return false and fall through.
            boolean result = true;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                } else {
                    result = false;
                }
            }
            return result;
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.btn_right:
                        // This button only falls through to the shared dismiss below.
                        break;
                    case R.id.add_from_camera:
                        // The shared dismiss below closes the dialog right away. takePhoto runs
                        // only when the permission callback fires, and that callback calls dismiss
                        // again.
                        PermissionHelper.requestCameraPermission(new Callback<Object>() {
                            @Override
                            public void onResults(Object... params) {
                                dismiss();
                                takePhoto();
                            }
                        });
                        break;
                    case R.id.add_from_gallery:
                        // The gallery branch dismisses the dialog itself and returns, skipping the
                        // shared dismiss. Its request code 7 is matched in onActivityResult.
                        dismiss();
                        Intent pickIntent = new Intent(Intent.ACTION_PICK);
                        pickIntent.setType("image/*");
                        getActivity().startActivityForResult(pickIntent, 7);
                        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        return;
                    default:
                        // Clicks on any other view leave the dialog open.
                        return;
                }
                dismiss();
            }
        }

        private void takePhoto() {
            // Inserting a new MediaStore image row yields the Uri that the camera writes into.
            // getRealPath later reads the file path from that same row.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Image File name");
            cameraUri = getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // Launched from the activity with request code 8, the same way as the gallery launch.
            getActivity().startActivityForResult(cameraIntent, 8);
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

}
