/*
 * Lets the user pick a color from the live camera preview and returns it to the calling activity.
 * Each onResume starts a CameraOpenTask that opens and sizes the camera off the main thread and
 * then adds a ColorPreviewView to the container; onPause cancels the task, releases the camera and
 * removes that view, so every resume builds a fresh camera and preview. The preview view reports
 * colors through onColorSelected, which only tints the pointer ring; a tap on the preview commits
 * the color to the swatch, and the right button returns it under "extra_color_info".
 */
package com.taltafen.mini.business.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.util.CameraUtils;
import com.taltafen.mini.util.ProcessGuard;
import com.umeng.analytics.MobclickAgent;

public class ColorPickerActivity extends FragmentActivity implements View.OnClickListener, ColorPreviewView.ColorSelectedListener {
    private static final String TAG = ColorPickerActivity.class.getSimpleName();
    private Context appContext;

    protected FrameLayout previewContainer;
    protected View colorPreview;
    protected View pointerRing;
    protected View rightButton;
    protected TextView colorText;
    protected ImageButton flashButton;
    protected ColorPreviewView previewView;
    protected Camera camera;
    protected boolean flashOn;
    protected CameraOpenTask cameraTask;
    /**
     * Color most recently reported by the preview view; it tracks the pointer but is not committed
     * until the preview is tapped.
     */
    protected int currentColor;
    /**
     * Color committed by the last tap on the preview; 0 (the field default) is read as nothing
     * picked yet.
     */
    protected int lastPickedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        // Paired with removeEntry in onDestroy, under the same TAG.
        ProcessGuard.getInstance(appContext).addEntry(TAG);

        setContentView(R.layout.activity_color_grab);
        initViews();
    }

    protected void initViews() {
        ActionBar mActionBar = (ActionBar) findViewById(R.id.action_bar);
        mActionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        flashButton = mActionBar.addRightImageButton(R.drawable.ic_action_flash_on, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });


        previewContainer = (FrameLayout) findViewById(R.id.activity_color_picker_preview_container);
        colorPreview = findViewById(R.id.activity_color_picker_color_preview);
        pointerRing = findViewById(R.id.activity_color_picker_pointer_ring);
        rightButton = findViewById(R.id.btn_right);
        rightButton.setOnClickListener(this);

        colorText = (TextView) findViewById(R.id.activity_color_picker_color_preview_text);
    }

    /**
     * Does nothing until onCameraReady has stored an open camera, and again after onPause has
     * released it.
     */
    protected void toggleFlash() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            // The preview is stopped around setParameters and restarted, so the torch mode is
            // applied to a fresh preview.
            camera.stopPreview();
            camera.setParameters(params);
            camera.startPreview();
            flashOn = !flashOn;

            // The icon shows the opposite state: with the torch on, the flash-off image is shown.
            int resId = flashOn ? R.drawable.ic_action_flash_off : R.drawable.ic_action_flash_on;
            flashButton.setImageResource(resId);
        }
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }

        // A tap on the preview commits the pointer color: the swatch is tinted, the text shows its
        // hex, and it becomes the value returned.
        if (view == previewView) {
            colorPreview.getBackground().setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
            colorText.setText(colorToHex(currentColor));
            lastPickedColor = currentColor;
            Log.d("test", "mLastPickedColor:" + lastPickedColor);
        } else if (view.getId() == R.id.btn_right) {
            // If nothing was tapped, the color currently under the pointer is returned. A tapped
            // color whose int value is 0 is treated the same way.
            if (lastPickedColor == 0) {
                lastPickedColor = currentColor;
            }
            Intent data = new Intent();
            data.putExtra("extra_color_info", lastPickedColor);
            setResult(Activity.RESULT_OK, data);
            Log.d("test", "mLastPickedColor:" + lastPickedColor);
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    /**
     * The alpha byte is dropped. For example, 0xFF3366CC formats as "ff3366cc", and substring(2)
     * gives "#3366cc". Negative ints format as their unsigned hex.
     */
    public static String colorToHex(int color) {
        String strColor = String.format("%08x", color);
        strColor = "#" + strColor.substring(2);
        return strColor;
    }

    public static Camera openCamera() {
        Camera cam = null;
        try {
            // Any failure to open the camera yields null, and the caller then finishes the
            // activity.
            cam  = Camera.open();
        } catch (Exception ignore) {
        }
        return cam;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // A new task is made on every resume because an AsyncTask can be executed only once.
        cameraTask = new CameraOpenTask();
        cameraTask.execute();
    }

    @Override
    protected void onPause() {
        // If the task has not finished, cancelling it routes its result to onCameraCancelled,
        // which releases the camera.
        cameraTask.cancel(true);

        if (camera != null) {
            camera.stopPreview();
            // The preview callback is cleared before release so no frames are delivered to a
            // released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        if (previewView != null) {
            // The view is discarded here; onCameraReady creates a new one for the next camera.
            previewContainer.removeView(previewView);
        }

        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ProcessGuard.getInstance(appContext).removeEntry(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onColorSelected(int color) {
        currentColor = color;
        pointerRing.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private class CameraOpenTask extends AsyncTask<Void, Void, Camera> {
        /**
         * Set in the background by openAndConfigureCamera and read on the main thread by
         * onCameraReady.
         */
        protected FrameLayout.LayoutParams previewParams;
        @Override
        protected Camera doInBackground(Void... voids) {
            return openAndConfigureCamera(voids);
        }

        @Override
        protected void onCancelled(Camera camera) {
            onCameraCancelled(camera);
        }

        @Override
        protected void onPostExecute(Camera camera) {
            onCameraReady(camera);
        }

        /**
         * Picks the supported preview size that best fits the container's current width and
         * height, and applies it with the display orientation. It then computes the centered
         * layout size the preview view will get.
         */
        protected Camera openAndConfigureCamera(Void... voids) {
            Camera cam = openCamera();

            if (cam == null) {
                finish();
            } else {
                Camera.Parameters params = cam.getParameters();

                android.hardware.Camera.Size size = CameraUtils.getOptimalPreviewSize(params.getSupportedPreviewSizes(), previewContainer.getWidth(), previewContainer.getHeight(), true);
                params.setPreviewSize(size.width, size.height);
                cam.setParameters(params);
                CameraUtils.setCameraDisplayOrientation(ColorPickerActivity.this, cam);

                int[] previewSize = CameraUtils.calculatePreviewLayoutSize(size, previewContainer.getWidth(), previewContainer.getHeight(), true);
                previewParams = new FrameLayout.LayoutParams(previewSize[0], previewSize[1]);
                previewParams.gravity = Gravity.CENTER;
            }

            return cam;
        }

        protected void onCameraReady(Camera camera) {
            super.onPostExecute(camera);

            // Guards against a cancel that arrives after the background work has finished.
            if (!isCancelled()) {
                ColorPickerActivity.this.camera = camera;

                if (ColorPickerActivity.this.camera == null) {
                    finish();
                } else {
                    previewView = new ColorPreviewView(ColorPickerActivity.this, ColorPickerActivity.this.camera);
                    previewView.setOnColorSelectedListener(ColorPickerActivity.this);
                    previewView.setOnClickListener(ColorPickerActivity.this);

                    // Index 0 places the preview below any views already in the container, so they
                    // draw on top of it.
                    previewContainer.addView(previewView, 0, previewParams);
                }
            }
        }

        /**
         * Releases a camera opened by a task that was cancelled, so the camera is not left held.
         */
        protected void onCameraCancelled(Camera camera) {
            super.onCancelled(camera);

            if (camera != null) {
                camera.release();
            }
        }
    }
}
