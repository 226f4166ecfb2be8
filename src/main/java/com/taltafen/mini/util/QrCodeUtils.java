/*
 * Encodes text as a QR code with ZXing, using UTF-8 and error-correction level H. It paints the
 * module matrix into a w×h ARGB bitmap, black where a module is set and white elsewhere. Returns
 * null for null or empty content or when encoding fails.
 */
package com.taltafen.mini.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrCodeUtils {
	/**
	 * 生成二维码图片
	 */
	public static Bitmap createQrCode(String content, int w, int h) {
		Bitmap image = null;
		try {
			if ((content != null) && !TextUtils.isEmpty(content)) {
				Map<EncodeHintType, Object> ht = new HashMap<EncodeHintType, Object>();
				ht.put(EncodeHintType.CHARACTER_SET, "utf-8"); 
				ht.put(EncodeHintType.ERROR_CORRECTION,
						ErrorCorrectionLevel.H);
				// The matrix is requested at exactly w×h, so its coordinates line up with the
				// pixel loops below.
				BitMatrix bitMatrix = new QRCodeWriter()
						.encode(content, BarcodeFormat.QR_CODE, w, h, ht);
				// Row-major layout puts pixel (x, y) at y*w + x, matching setPixels with a stride
				// of w.
				int[] pixels = new int[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						if (bitMatrix.get(x, y)) {
							pixels[y * w + x] = 0xff000000;
						} else {
							pixels[y * w + x] = 0xffffffff;
						}
					}
				}
				image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				image.setPixels(pixels, 0, w, 0, 0, w, h);
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}

		return image;
	}
}
