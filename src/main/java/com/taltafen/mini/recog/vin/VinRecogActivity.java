/*
 * Binds the recognition service in onCreate; the connection checks the SDK licence and sets
 * sdkReady, which onPreviewFrame waits for. The camera opens when the surface is created, and its
 * preview size is copied into the shared recogParam so the SDK knows the frame dimensions.
 * closeCamera is the single teardown path, reached from back, surface loss, a successful read and
 * onDestroy. It does nothing once camera is null.
 */
package com.taltafen.mini.recog.vin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kernal.plateid.PlateRecognitionParameter;
import com.kernal.plateid.RecogService;
import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.R;
import com.taltafen.mini.recog.plate.PlateIndicator;
import com.taltafen.mini.util.CommonUtils;

/**
 * Camera screen that reads a VIN with the recognition SDK and returns it as "extra_number"
 * (RESULT_OK). Frames reach the SDK only after its licence init answered 0; back returns
 * RESULT_CANCELED.
 */
public class VinRecogActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = VinRecogActivity.class.getSimpleName();

    private SurfaceHolder surfaceHolder;
    private PlateIndicator indicator;
    private Camera camera;
    private RecogService.MyBinder recogBinder;
    private boolean sdkReady;
    /**
     * A single parameter object is reused for every frame: width and height come from
     * surfaceCreated, devCode from the service connection, and picByte from each frame.
     */
    private final PlateRecognitionParameter recogParam = new PlateRecognitionParameter();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            recogBinder = (RecogService.MyBinder) service;
            if (recogBinder == null) {
                return;
            }
            // Licence check: only a code of 0 sets devCode and lets frames through.
            int initCode = recogBinder.getInitPlateIDSDK();
            if (initCode == 0) {
                recogParam.devCode = ApiConfig.signKey;
                sdkReady = true;
            } else {
                // For any other code sdkReady stays false, so the preview keeps running but no
                // frame is recognised.
                CommonUtils.showToast(getApplicationContext(), "sdk init failed, wrong code: " + initCode);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Frames stop reaching the SDK until the service connects again.
            recogBinder = null;
            sdkReady = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The mask and the value are the same, so both flags are turned on: full screen, with the
        // display kept awake while aiming.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_vin_recog);

        surfaceHolder = ((SurfaceView) findViewById(R.id.video)).getHolder();
        surfaceHolder.addCallback(this);
        indicator = (PlateIndicator) findViewById(R.id.indicator);
        indicator.setText("请将车架号对准此取景框");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is released before finishing rather than left to onDestroy.
                closeCamera();
                setResult(Activity.RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // Binding is asynchronous; frames that arrive before onServiceConnected are dropped by the
        // sdkReady check.
        bindService(new Intent(this, RecogService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCamera();
        // Pairs with the bindService call in onCreate; once nothing is bound, the auto-created
        // service may stop.
        unbindService(serviceConnection);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera only once; a camera that is already open is kept.
        if (camera != null) {
            return;
        }
        try {
            // Any failure here is only logged, and the screen then shows no preview and returns no
            // result.
            camera = Camera.open();
            // The default preview size is left unchanged, and the SDK is given that same size so
            // it can read the frames.
            Camera.Size size = camera.getParameters().getPreviewSize();
            recogParam.width = size.width;
            recogParam.height = size.height;
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "openCamera failed ", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    private void closeCamera() {
        if (camera != null) {
            try {
                // The frame callback is removed first so that no frame arrives during or after
                // release.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                // Set to null only after a successful release, so later calls skip the work.
                camera = null;
            } catch (Exception e) {
                Log.e(TAG, "closeCamera failed ", e);
            }
        }
    }

    /**
     * Hands each preview frame to the SDK once it is ready; the first non-empty result closes
     * the screen with the VIN.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Runs on the main thread, where the camera was opened and the connection callbacks run,
        // so sdkReady and recogBinder need no locking.
        if (!sdkReady || recogBinder == null) {
            return;
        }
        recogParam.picByte = data;
        String[] results = recogBinder.doRecogDetail(recogParam);
        // getnRet gives the SDK status for this call; a non-zero status, no result or a blank
        // first entry means scanning goes on with the next frame.
        if (recogBinder.getnRet() != 0 || results == null || TextUtils.isEmpty(results[0].trim())) {
            return;
        }
        indicator.setText("识别成功");
        // The camera is closed here so that no later frame re-enters this method after a result.
        closeCamera();
        Intent intent = new Intent();
        // The VIN is returned without its surrounding whitespace.
        intent.putExtra("extra_number", results[0].trim());
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
