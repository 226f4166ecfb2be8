/*
 * Writes a bitmap as a JPEG at quality 60 into a "sampleco" folder on external storage, named by
 * the current millisecond time. It then broadcasts a media-scan intent so the file gets indexed.
 * Returns true only when compress reports success and no IOException was thrown.
 */
package com.taltafen.mini.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {
	public static boolean saveBitmap(Context context, Bitmap bitmap) {
		boolean iscompress = false;
		String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "sampleco";
		File destDir = new File(fileDir);
		if (!destDir.exists()) {
			// If the folder cannot be made, opening the stream below throws and the method returns
			// false.
			destDir.mkdir();
		}
		String name = System.currentTimeMillis() + ".jpg";
		File imageFile = new File(destDir, name);
		try {
			FileOutputStream fos = new FileOutputStream(imageFile);
			boolean compressed;
			try {
				compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
				fos.flush();
			} finally {
				// Closing in finally releases the file even when compress throws.
				fos.close();
			}
			Uri uri = Uri.fromFile(imageFile);
			// The scan broadcast is sent whether or not compress succeeded.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					uri));
			if (compressed) {
				iscompress = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return iscompress;
	}

}
