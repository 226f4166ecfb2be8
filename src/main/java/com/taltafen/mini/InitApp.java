package com.taltafen.mini;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.taltafen.mini.prefs.SmartPrefs;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

public class InitApp extends Application {

    // The app id registered with WeChat: none is held here.
    private static final String WX_APP_ID = "";

    private static Context appContext;

    private static IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // The server chosen at login (or the test server) is used again after a restart.
        if (SmartPrefs.getBoolean2(this, "key_is_test_server", false)) {
            StorageConfig.baseUrl = ApiConfig.testUrl;
        }
        if (SmartPrefs.getBoolean2(this, "is_logged", false)) {
            StorageConfig.baseUrl = SmartPrefs.getString2(this, "domain_name", StorageConfig.baseUrl);
        }

        registerActivityLifecycleCallbacks(PermissionHelper.activityTracker);

        Fresco.initialize(this);

        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        wxApi.registerApp(WX_APP_ID);

        initUmeng();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static IWXAPI getWxApi() {
        return wxApi;
    }

    /**
     * Analytics start only once the user has accepted the privacy policy.
     */
    public static void initUmeng() {
        if (SmartPrefs.getBoolean2(appContext, "privacy_policy", false)) {
            MobclickAgent.setDebugMode(false);
        }
    }
}
