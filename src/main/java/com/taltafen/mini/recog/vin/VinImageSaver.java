/*
 * Turns images into JPEG files on disk, rotating them with an android.graphics.Matrix.
 * rotateAndSaveImage decodes an existing file, turns it by the complement of the given degree,
 * overwrites it in place and asks the media scanner to index it. saveCameraFrame takes a raw NV21
 * preview frame and, by mode, either stores its JPEG bytes unrotated or decodes, rotates and
 * re-encodes them under the cache's vin_img folder, returning the file path. Exceptions while
 * writing are printed, not rethrown.
 */
package com.taltafen.mini.recog.vin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;

import com.taltafen.mini.util.CommonUtils;
import com.kernal.smartvisionocr.utils.Utills;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class VinImageSaver {

    public static boolean enabled = false;

    /**
     * Does nothing if strImagePath names no file; otherwise the rotated result replaces the
     * original at that same path.
     */
    public static void rotateAndSaveImage(String strImagePath, int rotateDegree, Context context) {
        System.out.println("http存储路径:" + strImagePath);
        File f = new File(strImagePath);
        if (f.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(strImagePath);
            // Rotation is the complement of rotateDegree: 90 gives 270, 270 gives 90, 180 stays
            // 180. A rotateDegree of 0 gives 360, which matches no branch, so the matrix stays
            // identity and the image is rewritten unturned.
            int angle = 360 - rotateDegree;
            Matrix matrix = new Matrix();
            matrix.reset();
            if (angle == 90) {
                matrix.setRotate(90);
            } else if (angle == 180) {
                matrix.setRotate(180);
            } else if (angle == 270) {
                matrix.setRotate(270);
            }
            // For 90 or 270 the width and height swap, e.g. 1280x720 becomes 720x1280; filter true
            // smooths the resampling.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            String strDirPath = CommonUtils.getCacheDirPath(context) + "/vin_img/";
            File f1 = new File(strDirPath);
            if (!f1.exists()) {
                f1.mkdirs();
            }
            // Same path as the input, so the source is deleted and the quality-100 JPEG written in
            // its place.
            File f2 = new File(strImagePath);
            if (f2.exists()) {
                f2.delete();
            }
            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(f2));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Sent even when the write failed, since errors above are only printed.
            Intent media_scanner_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strImagePath));
            context.sendBroadcast(media_scanner_intent);
        }
    }



    /**
     * mPreType 0 saves the frame unrotated at quality 80 and ignores rotateDegree; any other value
     * rotates by rotateDegree itself, not its complement, and saves at quality 100. The path is
     * returned even if writing failed.
     */
    public static String saveCameraFrame(Context context, byte[] mImageData, int mPreType, Camera.Size previewSize, int rotateDegree) {
        byte[] mData = null;
        BitmapFactory.Options options;
        String strImagePath = "";
        if (mPreType == 0) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // mImageData must be an NV21 frame matching previewSize, width*height*3/2 bytes, e.g.
            // 1382400 for 1280x720.
            YuvImage yuvImage = new YuvImage(mImageData, ImageFormat.NV21, previewSize.width, previewSize.height, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 80, os);
            mData = os.toByteArray();
            String strDirPath = CommonUtils.getCacheDirPath(context) + "/vin_img/";
            // Name is a fixed prefix plus Utills.pictureName(); an existing file with that name is
            // deleted first so the new frame replaces it.
            strImagePath = strDirPath + "smartVisitionComplete" + Utills.pictureName() + ".jpg";
            File f1 = new File(strDirPath);
            if (!f1.exists()) {
                f1.mkdirs();
            }
            File f = new File(strImagePath);
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(strImagePath);
                fos.write(mData);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Round-trips the frame through JPEG so BitmapFactory can decode it into an ARGB_8888
            // bitmap for rotation.
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            YuvImage yuvImage = new YuvImage(mImageData, ImageFormat.NV21, previewSize.width, previewSize.height, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, os);
            mData = os.toByteArray();
            Bitmap bitmap = null;
            bitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length, options);
            // Only 90, 180 and 270 rotate; any other value keeps the identity matrix.
            int angle = rotateDegree;
            Matrix matrix = new Matrix();
            matrix.reset();
            if (angle == 90) {
                matrix.setRotate(90);
            } else if (angle == 180) {
                matrix.setRotate(180);
            } else if (angle == 270) {
                matrix.setRotate(270);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            String strDirPath = CommonUtils.getCacheDirPath(context) + "/vin_img/";
            strImagePath = strDirPath + "smartVisitionComplete" + Utills.pictureName() + ".jpg";
            File f = new File(strImagePath);
            if (!f.exists()) {
                f.mkdirs();
            }
            if (f.exists()) {
                f.delete();
            }
            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(f));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Frees the rotated bitmap's pixels once compressed; it must not be used after
                // this.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        return strImagePath;
    }


}
