package com.taltafen.mini.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class QrCodeUtils {
	/**
	 * 生成二维码图片
	 */
	public static Bitmap createQrCode(String content, int w, int h) {
		Bitmap image = null;
		try {
			// Null or empty content returns null without encoding anything.
			if ((content != null) && !TextUtils.isEmpty(content)) {
				Map<com.google.a.b_2, Object> ht = new HashMap<com.google.a.b_2, Object>();
				ht.put(com.google.a.b_2.CHARACTER_SET, "utf-8"); 
				ht.put(com.google.a.b_2.ERROR_CORRECTION,
						com.google.a.b.a.a_2.H);
				com.google.a.a.b_2 bitMatrix = new com.google.a.b.a_2()
						.a(content, com.google.a.a_2.QR_CODE, w, h, ht);
				// The pixels are in row-major order, index y * w + x. Set modules become opaque
				// black and clear ones opaque white, which matches the ARGB_8888 bitmap created
				// below.
				int[] pixels = new int[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						if (bitMatrix.a(x, y)) {
							pixels[y * w + x] = 0xff000000;
						} else {
							pixels[y * w + x] = 0xffffffff;
						}
					}
				}
				image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				image.setPixels(pixels, 0, w, 0, 0, w, h);
			}
		} catch (com.google.a.c e) {
			e.printStackTrace();
		}

		return image;
	}
}
