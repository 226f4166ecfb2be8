/*
 * Reports whether any of the app's signing certificates has an MD5 hex digest, from
 * CommonUtils.md5Hex, equal to a fixed string. A null or empty signature list, or any exception,
 * gives false.
 */
package com.taltafen.mini.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureChecker {
	private static final String TAG = SignatureChecker.class.getSimpleName();
	public static boolean isSignatureValid(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signs = packageInfo.signatures;
			if (signs == null || signs.length <= 0) {
				return false;
			}
			for (Signature sign : signs) {
				String md5 = CommonUtils.md5Hex(sign.toByteArray());
				// equals is case-sensitive, so md5Hex must produce uppercase hex for a match.
				if ("AB08F1781EDDDBCA26298806B7D8A8AF".equals(md5)) {
					return true;
				}
			}
		} catch (Exception e) { }
		return false;
	}
}
