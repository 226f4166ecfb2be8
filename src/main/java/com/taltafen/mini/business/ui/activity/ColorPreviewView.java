/*
 * Takes a Camera its creator has already opened, attaches it to the surface when the surface is
 * created, and registers itself for preview frames. Each frame is converted from YUV to RGB at a
 * single pixel; nothing is computed until a listener is set. The view never stops or releases the
 * camera itself.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Live camera preview. Each preview frame (NV21) reports the colour of its centre pixel, the
 * point under the pointer ring, to the listener.
 */
public class ColorPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }

    private Camera camera;
    private ColorSelectedListener listener;

    public ColorPreviewView(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
        setClickable(true);
    }

    public void setOnColorSelectedListener(ColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // the camera was released while the surface came up
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (listener == null || data == null) {
            return;
        }
        // The preview size is read from the camera parameters on every frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int x = size.width / 2, y = size.height / 2;
        // NV21 stores the full Y plane first, one byte per pixel; e.g. for 640x480 the centre
        // (320,240) is byte 240*640+320 = 153920.
        int lum = (data[y * size.width + x] & 0xff) - 16;
        // The interleaved V,U plane follows Y, one pair per 2x2 block at row y/2 and an even
        // column; for 640x480 that is 307200 + 120*640 + 320 = 384320.
        int uvIndex = size.width * size.height + (y / 2) * size.width + (x & ~1);
        // A frame too short to hold the chroma pair is skipped rather than read past its end.
        if (uvIndex + 1 >= data.length) {
            return;
        }
        int v = (data[uvIndex] & 0xff) - 128;
        int u = (data[uvIndex + 1] & 0xff) - 128;
        // BT.601 conversion from limited-range YUV; luma below 16 is raised to 0 before scaling.
        float yy = 1.164f * Math.max(lum, 0);
        int r = clamp(yy + 1.596f * v);
        int g = clamp(yy - 0.813f * v - 0.391f * u);
        int b = clamp(yy + 2.018f * u);
        listener.onColorSelected(Color.rgb(r, g, b));
    }

    private static int clamp(float value) {
        // Each channel is clamped to 0..255 before the cast, as Color.rgb expects.
        return (int) Math.max(0, Math.min(255, value));
    }
}
