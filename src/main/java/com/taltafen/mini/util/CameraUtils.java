package com.taltafen.mini.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Preview helpers for the back camera. Camera sizes are landscape; portrait means the screen
 * shows them turned by 90 degrees, so width and height swap.
 */
public class CameraUtils {

    /**
     * The size whose shape is closest to the view's, and of those the one nearest its height.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height, boolean portrait) {
        int targetWidth = portrait ? height : width;
        int targetHeight = portrait ? width : height;
        double targetRatio = (double) targetWidth / targetHeight;
        Camera.Size optimalSize = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int heightDiff = Math.abs(size.height - targetHeight);
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && heightDiff < bestHeightDiff)) {
                optimalSize = size;
                bestRatioDiff = ratioDiff;
                bestHeightDiff = heightDiff;
            }
        }
        return optimalSize;
    }

    public static void setCameraDisplayOrientation(Activity activity, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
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
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * The layout size {width, height} that fills a width x height view with the preview, keeping
     * its shape; the view crops what overflows.
     */
    public static int[] calculatePreviewLayoutSize(Camera.Size size, int width, int height, boolean portrait) {
        int previewWidth = portrait ? size.height : size.width;
        int previewHeight = portrait ? size.width : size.height;
        float scale = Math.max((float) width / previewWidth, (float) height / previewHeight);
        return new int[]{Math.round(previewWidth * scale), Math.round(previewHeight * scale)};
    }
}
