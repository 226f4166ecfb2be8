/*
 * Opens the APK at apkPath through CommonUtils.openApk, using the application context.
 */
package com.taltafen.mini.util;

import com.taltafen.mini.InitApp;

class ApkInstaller {

    static void install(String apkPath) {
        CommonUtils.openApk(InitApp.getAppContext(), apkPath);
    }
}
