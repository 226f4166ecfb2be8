package com.taltafen.mini;

import android.content.Context;

/**
 * Where the app talks to and where it keeps its files. baseUrl has the form http://host:port with
 * no trailing slash; InitApp restores it at start, LoginActivity sets it on login.
 */
public class StorageConfig {

    public static String baseUrl = ApiConfig.backupUrl;

    public static String apiVersion = "v1";

    /**
     * A file under the app's private files folder; rel looks like "/business/hot_project_list/".
     */
    public static String buildFilePath(Context context, String rel) {
        return context.getFilesDir().getPath() + rel;
    }
}
