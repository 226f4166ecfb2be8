/*
 * Shows a full-screen back-camera preview, feeds its frames to a plate-recognition service bound
 * in onCreate, and acts on the first non-blank plate it reads. onServiceConnected runs
 * initRecogSdk, which sets sdkReady only when the init code is 0. Surface callbacks open and close
 * the camera. Each preview frame goes, one at a time, to a reused PreviewTask on the HttpManager
 * thread pool, which calls recognizeFrame and posts the outcome through HttpManager's handler to
 * onRecogResult. The recognizing flag, the camera's callback buffers and the shared recogParam
 * link the preview callback and the worker thread.
 */
package com.taltafen.mini.recog.plate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.CameraSettings;
import com.taltafen.mini.R;
import com.taltafen.mini.business.ui.activity.PlateNumberActivity;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.Logger;
import com.taltafen.mini.util.http.HttpManager;
import com.kernal.plateid.PlateCfgParameter;
import com.kernal.plateid.PlateRecognitionParameter;
import com.kernal.plateid.RecogService;

import java.util.List;

/**
 * 车牌识别
 */
public class PlateRecogActivity extends FragmentActivity implements Camera.PreviewCallback,
        SurfaceHolder.Callback {
    private static final String TAG = PlateRecogActivity.class.getSimpleName();

    /**
     * Application context, used for the toasts shown from the flash button and from SDK init.
     */
    private Context appContext;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    // 识别设置
    private CameraSettings config;
    private PlateIndicator indicator;

    // 行为
    private int action;

    /**
     * Null whenever the camera is closed; openCamera returns early while this is non-null, so
     * closeCamera must clear it before the camera can be reopened.
     */
    private Camera camera;

    /**
     * Blocks a second tap on the manual-input button; once cleared it is never set back in this
     * class.
     */
    private boolean inputEnabled = true;

    /**
     * On screen off the camera is released and the surface hidden; when the surface is shown and
     * created again, surfaceCreated reopens the camera.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This local shadows the action field and holds the broadcast's action string, not the
            // launch mode.
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                surfaceView.setVisibility(SurfaceView.VISIBLE);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 息屏时关闭相机
                closeCamera();
                surfaceView.setVisibility(SurfaceView.INVISIBLE);
            }
        }
    };

    /**
     * Set only by initRecogSdk when the init code is 0; until then onPreviewFrame hands every
     * buffer straight back to the camera.
     */
    private boolean sdkReady = false;
    /**
     * Created on the first frame that gets dispatched and reused for every later frame.
     */
    private PreviewTask previewTask;
    /**
     * Volatile because onPreviewFrame sets it and PreviewTask.run clears it on a pool thread;
     * while it is true, incoming frames are returned to the camera unprocessed.
     */
    private volatile boolean recognizing;
    /**
     * Holds the bindService return value, so unbindRecogService only unbinds after a bind that
     * succeeded.
     */
    private boolean serviceBound;
    /**
     * Return code of getInitPlateIDSDK; PreviewTask.run only recognizes a frame when it is 0.
     */
    private int initCode;

    /**
     * 连接识别服务
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the binder cleared, PreviewTask.run skips recognition but still returns the
            // frame buffer and clears recognizing.
            recogBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // initRecogSdk needs the binder, so it can only run from here, after the connection is
            // made.
            recogBinder = (RecogService.MyBinder) service;
            // 绑定成功后，开始初始化
            initRecogSdk();
        }
    };
    public RecogService.MyBinder recogBinder;

    /**
     * Used by autoFocusLoop to schedule the next focus request.
     */
    private Handler handler = new Handler();

    /**
     * One parameter object shared by initRecogSdk (key, scale), openCamera (frame size, region,
     * rotation, key) and recognizeFrame (frame bytes).
     */
    private PlateRecognitionParameter recogParam = new PlateRecognitionParameter();
    /**
     * Replaced by the array doRecogDetail returns; only index 0 is read, as the plate text.
     */
    private String[] results = new String[14];
    /**
     * Once true, results still being posted from the worker are ignored, so only the first plate
     * is acted on.
     */
    private boolean recognized;

    class PreviewTask implements Runnable {
        private byte[] frameData;
        private Camera camera;

        public PreviewTask() {
        }

        public void setFrame(byte[] data) {
            frameData = data;
        }

        public void setCamera(Camera c) {
            this.camera = c;
        }

        @Override
        public void run() {
            // Frame and camera are copied to locals so the finally block returns the very buffer
            // that was recognized.
            byte[] data = frameData;
            Camera c = camera;
            try {
                if (recogBinder != null && initCode == 0) {
                    recognizeFrame(data, c, this);
                }
            } finally {
                // The buffer is returned even if recognition throws; a RuntimeException is
                // swallowed because closeCamera may already have released the camera.
                try {
                    c.addCallbackBuffer(data);
                } catch (RuntimeException e) {
                }
                // Cleared last, so onPreviewFrame can only dispatch the next frame once this
                // buffer is back in the queue.
                recognizing = false;
            }
        }
    }

    class PreviewSize {
        int width;
        int height;
    }

    /**
     * Bounds passed to choosePreviewSize; a supported size is skipped only when its width is above
     * 1280 and its height is also above 960.
     */
    private int previewWidth = 1280;
    private int previewHeight = 960;

    /**
     * Set by the first pass of choosePreviewSize when a size matching the surface's shape is
     * found; while true, the fallback pass is skipped.
     */
    private boolean sizeMatched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        // 设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The window feature and flags are set before setContentView, since Android requires
        // window features to be requested before content is added.
        setContentView(R.layout.activity_plate_recog);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // SDK设置
        config = new CameraSettings();
        // 使用自动识别
        config.enableAutoDetect = true;
        // 是否裁剪
        config.enableCrop = false;

        // Launch mode from "extra_action", default 1: 1 and 3 return the plate to the caller, 2
        // opens PlateNumberActivity, and 3 also hides the manual-input button.
        action = intent.getIntExtra("extra_action", 1);

        // Config and action must be set first: initViews reads action, and registerScreenReceiver
        // binds the service using config.
        initViews();
        registerScreenReceiver();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // 设置预览界面
        surfaceView = (SurfaceView) findViewById(R.id.video);
        surfaceHolder = surfaceView.getHolder();
        // Registering this activity as the holder callback makes surfaceCreated and
        // surfaceDestroyed open and close the camera.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        indicator = (PlateIndicator) findViewById(R.id.indicator);

        // 没有闪光灯 则隐藏按键
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Devices without a flash get no flash button, so the click handler below only exists
            // when a flash is present.
            findViewById(R.id.flash).setVisibility(View.GONE);
        } else {
            // 开启闪光灯
            findViewById(R.id.flash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the camera is closed.
                    if (camera != null) {
                        Camera.Parameters parameters;
                        try {
                            parameters = camera.getParameters();
                        } catch (RuntimeException exception) {
                            CommonUtils.showToast(appContext, "闪光灯操作失败！");
                            return;
                        }

                        // 打开/关闭闪光灯
                        if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            parameters.setExposureCompensation(0);
                        } else {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            parameters.setExposureCompensation(-1);
                        }

                        try {
                            // setParameters can throw when the camera rejects the values; the user
                            // gets the same failure toast.
                            camera.setParameters(parameters);
                        } catch (Exception e) {
                            CommonUtils.showToast(appContext, "闪光灯操作失败！");
                        }
                    }
                }
            });
        }

        // 返回
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The camera is released before finishing, and the caller gets RESULT_CANCELED.
                closeCamera();

                setResult(Activity.RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // 手动输入
        findViewById(R.id.input_self).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    inputEnabled = false;

                    closeCamera();
                    // In mode 1 the activity just finishes with no result set, which the caller
                    // sees as RESULT_CANCELED; other modes open PlateNumberActivity with
                    // "extra_number_usefor" 1 and then finish.
                    if (action == 1) {
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    } else {
                        Intent intent = new Intent(PlateRecogActivity.this, PlateNumberActivity.class);
                        intent.putExtra("extra_number_usefor", 1);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                        finish();
                    }
                }
            }
        });

        // Mode 3 offers no manual-input button.
        findViewById(R.id.input_self).setVisibility(action == 3 ? View.GONE
                : View.VISIBLE);
    }

    /**
     * 绑定识别服务并注册屏幕监听
     */
    private void registerScreenReceiver() {
        // Screen on and off broadcasts are only delivered to receivers registered in code like
        // this, not to ones declared in the manifest.
        bindRecogService();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);
    }

    private void bindRecogService() {
        // 不裁剪则使用车牌自动识别
        if (config.enableAutoDetect && !config.enableCrop) {
            // recogModel is static on RecogService and is set before bindService so the service
            // sees it when created; with the settings from onCreate (auto-detect on, crop off) the
            // value is 2.
            RecogService.recogModel = 2;
        } else {
            RecogService.recogModel = 0;
        }
        serviceBound = bindService(new Intent(this, RecogService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does what the back button does, then still returns the result of
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeCamera();

            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Exceptions are swallowed, for example when onCreate finished early on a null intent
            // and the receiver was never registered.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }

        unbindRecogService();
    }

    /**
     * 识别SDK初始化
     */
    private void initRecogSdk() {
        try {
            // A non-zero code only shows a toast and leaves sdkReady false, so no frame is ever
            // recognized in this activity.
            initCode = recogBinder.getInitPlateIDSDK();
            if (initCode == 0) {
                // 识别参数设置
                PlateCfgParameter plateCfg = new PlateCfgParameter();
                // 识别阈值
                plateCfg.nOCR_Th = config.retryCount;
                // 定位阈值
                plateCfg.nPlateLocate_Th = config.timeoutSeconds;
                // 省份简称
                plateCfg.szProvince = config.token;
                // The remaining plate-type settings are copied field by field from config as they
                // stand.
                plateCfg.individual = config.sizeXs;
                plateCfg.tworowyellow = config.sizeS;
                plateCfg.armpolice = config.sizeM;
                plateCfg.tworowarmy = config.sizeL;
                plateCfg.tractor = config.sizeXl;
                plateCfg.embassy = config.sizeXxl;
                plateCfg.armpolice2 = config.sizeXxxl;
                plateCfg.consulate = config.sizeHuge;
                // 新能源
                plateCfg.newEnergy = config.sizeMax;

                // 自定义车牌设置接口
                recogBinder.setRecogArgu(plateCfg, 6);

                // 车牌识别授权key
                recogParam.devCode = config.signKey;
                recogParam.plateIDCfg.scale = 1;

                // Set only after every setting above is applied, so no frame is recognized with a
                // partial configuration.
                sdkReady = true;
            } else {
                CommonUtils.showToast(appContext, "sdk init failed, wrong code: "
                        + initCode);
            }
        } catch (Exception e) {
            // Any exception here leaves sdkReady false; the error is only logged.
            Log.e(TAG, "service init failed", e);
        }
    }

    /**
     * Nothing to do here: the preview size is fixed in openCamera from the supported sizes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    protected void onStop() {
        // The camera is not closed here; that is left to surfaceDestroyed and the screen-off
        // receiver.
        super.onStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    /**
     * 打开摄像头
     */
    private void openCamera() {
        // Repeated calls, such as a surface recreated while the camera is open, do nothing.
        if (camera != null) {
            return;
        }

        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);

            // 设置对焦模式
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // Continuous picture focus is preferred; only when it is missing is plain auto
                // focus used, with autoFocusLoop re-triggering it.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusLoop();
            }

            // 设置尺寸
            PreviewSize previewSize = choosePreviewSize(camera, previewWidth, previewHeight);

            // The size is chosen before it is applied and then read back, so the recognizer and
            // buffer sizes use the value the parameters hold.
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            Camera.Size size = parameters.getPreviewSize();

            // The recognizer is told the frame dimensions so it can interpret the raw buffer.
            recogParam.height = size.height;
            recogParam.width = size.width;

            // 设置车牌识别授权key
            recogParam.devCode = ApiConfig.SIGN_KEY;

            // 获取当前屏幕的旋转角度
            int degrees = 0;
            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            // 获取后置摄像头旋转角度
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            // Rotation needed to show the back camera upright; adding 360 keeps it non-negative.
            // Example: sensor orientation 90 with the display at rotation 0 gives 90, and sensor 0
            // with display 270 gives (0 - 270 + 360) % 360 = 90.
            int result = (info.orientation - degrees + 360) % 360;

            // 设置识别区域：以预览画面中心为中心的正方形
            int carwidth = (int) (size.height * 0.25F);// 识别区域半边长
            // The region is a square of side 2*carwidth centred in the frame, with width and
            // height swapped at 90 and 270. Example at 1280x960: carwidth = 240; at 0 degrees left
            // 400, right 880, top 240, bottom 720; at 90 degrees left 240, right 720, top 400,
            // bottom 880.
            if (result == 0) {
                recogParam.plateIDCfg.bRotate = 0;
                recogParam.plateIDCfg.left = size.width / 2 - carwidth;
                recogParam.plateIDCfg.right = size.width / 2 + carwidth;
                recogParam.plateIDCfg.top = size.height / 2 - carwidth;
                recogParam.plateIDCfg.bottom = size.height / 2 + carwidth;
            } else if (result == 90) {
                recogParam.plateIDCfg.bRotate = 1;
                recogParam.plateIDCfg.left = size.height / 2 - carwidth;
                recogParam.plateIDCfg.right = size.height / 2 + carwidth;
                recogParam.plateIDCfg.top = size.width / 2 - carwidth;
                recogParam.plateIDCfg.bottom = size.width / 2 + carwidth;
            } else if (result == 180) {
                recogParam.plateIDCfg.bRotate = 2;
                recogParam.plateIDCfg.left = size.width / 2 - carwidth;
                recogParam.plateIDCfg.right = size.width / 2 + carwidth;
                recogParam.plateIDCfg.top = size.height / 2 - carwidth;
                recogParam.plateIDCfg.bottom = size.height / 2 + carwidth;
            } else if (result == 270) {
                recogParam.plateIDCfg.bRotate = 3;
                recogParam.plateIDCfg.left = size.height / 2 - carwidth;
                recogParam.plateIDCfg.right = size.height / 2 + carwidth;
                recogParam.plateIDCfg.top = size.width / 2 - carwidth;
                recogParam.plateIDCfg.bottom = size.width / 2 + carwidth;
            }

            // 按预览格式动态设置缓存buffer
            int format = parameters.getPreviewFormat();
            // Buffer size follows the preview format; for the NV21 default, 12 bits per pixel at
            // 1280x960 gives 1280*960*12/8 = 1,843,200 bytes.
            int bits_per_pixel = ImageFormat.getBitsPerPixel(format);// 获取每像素所占位数
            int size_pre_frame = size.width * size.height * bits_per_pixel / 8;
            // 设置缓存
            for (int i = 0; i <= 5; i++) {
                // Six buffers are queued (i from 0 to 5); with setPreviewCallbackWithBuffer a
                // frame is delivered only while a queued buffer is free, so each one must be
                // handed back by onPreviewFrame or PreviewTask.
                byte[] callbackBuffer = new byte[size_pre_frame];
                camera.addCallbackBuffer(callbackBuffer);
            }

            // Parameters are applied before the preview display and callback are set and before
            // startPreview.
            camera.setParameters(parameters);

            // 设置输出旋转
            camera.setDisplayOrientation(result);

            // 设置显示
            camera.setPreviewDisplay(surfaceHolder);

            // 设置使其支持addCallbackBuffer()函数
            camera.setPreviewCallbackWithBuffer(this);

            // 开始预览
            camera.startPreview();

        } catch (Exception e) {
            // Any failure while opening is only logged; the preview then stays blank.
            Log.e(TAG, "openCamera failed ", e);
        }
    }

    /**
     * 开启自动对焦循环
     */
    private void autoFocusLoop() {
        // Requests a focus every 2000 ms while the camera is open; the loop stops once the camera
        // is null or autoFocus throws.
        if (camera != null) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                    }
                });
            } catch (Exception e) {
                return;
            }
            // The next request is scheduled only after this one was accepted, so the loop keeps
            // running until the camera is closed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoFocusLoop();
                }
            }, 2000);
        }
    }

    /**
     * 关闭摄像头
     */
    private void closeCamera() {
        if (camera != null) {
            try {
                // Clearing the callback stops further onPreviewFrame calls before the preview
                // stops and the camera is released.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception e) {
                Log.e(TAG, "closeCamera failed ", e);
            }
        }
    }

    /**
     * 预览回调
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // When the SDK is not ready or a frame is still being recognized, the buffer goes straight
        // back to the queue, so the camera keeps delivering frames.
        if (sdkReady && !recognizing) {
            recognizing = true;
            // One task instance is reused for every frame. A new frame is set on it only after
            // the previous one has been recognised.
            if (previewTask == null) {
                previewTask = new PreviewTask();
            }
            previewTask.setFrame(data);
            previewTask.setCamera(camera);
            // 开始识别
            HttpManager.getThreadPool().execute(previewTask);
            Logger.debug("onPreviewFrame :startOcrRun");
            // The task returns the buffer to the camera queue once recognition has finished.
            // Frames stop arriving if this is skipped.
        } else {
            camera.addCallbackBuffer(data);
        }
    }

    /**
     * 在工作线程识别一帧，结果交给主线程处理
     */
    private void recognizeFrame(final byte[] data, final Camera camera, final Runnable task) {
        // The frame bytes are placed in the shared recogParam that the SDK reads.
        recogParam.picByte = data;
        try {
            // Recognition only runs when cropping is off; otherwise the call does nothing and
            // PreviewTask just returns the buffer.
            if (!config.enableCrop) {
                // doRecogDetail returns the result strings and getnRet is read right after it for
                // that call's return code.
                final String[] frameResults = recogBinder.doRecogDetail(recogParam);
                final int ret = recogBinder.getnRet();

                HttpManager.getThreadPool().remove(task);
                // The outcome is posted through HttpManager's handler, where the recognized flag
                // and the activity are read.
                HttpManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret != 0) {
                            Log.e(TAG, "Recognize failed, return code: " + ret);
                        } else {
                            if (!recognized) {
                                results = frameResults;
                                Logger.debug("startOcr :success,next getRecogResult");
                                // 获取所有识别结果
                                if (results[0] != null && !"".equals(results[0]) && !" ".equals(results[0])) {
                                    onRecogResult(data, camera, ret);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Failures are logged without the exception, and the frame is dropped; PreviewTask
            // still returns its buffer.
            Log.e(TAG, "doRecogDetail/getnRet failed");
        }
    }

    private void onRecogResult(byte[] data, Camera camera, int ret) {
        if (ret == 0) {
            final String plate = results[0];
            // Second guard on the plate text; an empty value leaves recognized false so later
            // frames can still succeed.
            if (TextUtils.isEmpty(plate)) {
                return;
            }

            // Set before the camera closes so results already posted for other frames are ignored.
            recognized = true;

            indicator.setText("识别成功");

            closeCamera();

            // Modes 1 and 3 return the plate under "extra_plate_number" with RESULT_OK; mode 2
            // opens PlateNumberActivity with the plate, "extra_gain_mode" 2 and
            // "extra_number_usefor" 1. For any other mode the camera is closed and the activity
            // stays open.
            switch (action) {
                case 1:
                case 3:
                    Intent intent = new Intent();
                    intent.putExtra("extra_plate_number", plate);
                    setResult(Activity.RESULT_OK, intent);

                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    break;

                case 2:
                    Intent tryIntent = new Intent(PlateRecogActivity.this, PlateNumberActivity.class);
                    tryIntent.putExtra("extra_plate_number", plate);
                    tryIntent.putExtra("extra_gain_mode", 2);
                    tryIntent.putExtra("extra_number_usefor", 1);
                    startActivity(tryIntent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                    finish();
                    break;
            }
        } else {
            Log.e(TAG, "Recognize failed, return code: " + ret);
        }
    }

    /**
     * 选择相机预览尺寸
     */
    private PreviewSize choosePreviewSize(Camera camera, int margin_w, int margin_h) {
        List<Camera.Size> mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        // Fallback of width 480 and height 640, kept when no supported size passes the checks
        // below.
        int previewSize_h = 640;
        int previewSize_w = 480;
        // A single supported size is used even if it exceeds the bounds.
        if (mSupportedPreviewSizes.size() == 1) {
            Camera.Size previewSize = mSupportedPreviewSizes.get(0);
            previewSize_w = previewSize.width;
            previewSize_h = previewSize.height;
        } else {
            for (int j = 0; j < mSupportedPreviewSizes.size(); j++) {
                Camera.Size size = mSupportedPreviewSizes.get(j);
                if (size.height > margin_h && size.width > margin_w) {
                    continue;
                }
                // Keeps the widest size whose width:height equals the surface's height:width.
                // Example: a 1080x1440 surface matches 1280x960, since 1080*1280 = 1440*960 =
                // 1,382,400.
                if ((previewSize_w <= size.width)
                        && ((surfaceView.getWidth() * size.width) == (surfaceView.getHeight() * size.height))) {
                    previewSize_w = size.width;
                    previewSize_h = size.height;
                    sizeMatched = true;
                }
            }
            if (!sizeMatched) {
                // Fallback pass without the shape test: the widest size within the bounds is kept;
                // with equal widths the later entry wins.
                for (int j = 0; j < mSupportedPreviewSizes.size(); j++) {
                    Camera.Size size = mSupportedPreviewSizes.get(j);
                    if (size.height > margin_h && size.width > margin_w) {
                        continue;
                    }
                    if (previewSize_w <= size.width) {
                        previewSize_w = size.width;
                        previewSize_h = size.height;
                    }
                }
            }
        }

        PreviewSize previewSize = new PreviewSize();
        previewSize.width = previewSize_w;
        previewSize.height = previewSize_h;

        return previewSize;
    }

    /**
     * 解绑服务
     */
    private void unbindRecogService() {
        // Unbinding is done whenever bindService succeeded, connected or not.
        if (serviceBound) {
            // The flag is cleared first so a second call does not unbind again.
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }
}
