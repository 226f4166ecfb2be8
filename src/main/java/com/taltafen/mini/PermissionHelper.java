/*
 * Checks runtime permissions against the application context and asks the system only for those
 * still missing. Both public entry points go through request: requestAppPermissions uses the
 * activity it is given, and requestCameraPermission uses the activity that last resumed, which
 * activityTracker keeps in a weak reference. When there is a callback and the activity is a
 * FragmentActivity, a Requester fragment is added synchronously to receive the answer. Otherwise
 * the request goes straight through ActivityCompat and no callback runs.
 */
package com.taltafen.mini;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Runtime permissions. A callback runs at once when everything asked for is already granted;
 * otherwise the system asks the user, and the callback runs when the user grants them all.
 */
public class PermissionHelper {

    private static final String[] APP_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Weak, so a finished activity can still be collected; get() returns null until an activity
     * has resumed, or once it is collected.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    /**
     * Registered by InitApp: remembers the activity in front, for requests made without one.
     */
    static final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {
            // Only resume replaces the reference, so it keeps pointing at the last resumed
            // activity after that activity pauses, stops or is destroyed.
            currentActivity = new WeakReference<Activity>(activity);
        }
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        public void onActivityDestroyed(Activity activity) {}
    };

    public static void requestAppPermissions(Activity activity, Callback<Object> callback) {
        request(activity, APP_PERMISSIONS, callback);
    }

    public static void requestCameraPermission(Callback<Object> callback) {
        // When no activity has resumed yet, activity is null; if the camera permission is missing,
        // nothing is requested and the callback does not run.
        request(currentActivity.get(), new String[]{Manifest.permission.CAMERA}, callback);
    }

    private static void request(Activity activity, String[] permissions, Callback<Object> callback) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            // Uses the application context, so InitApp.onCreate must already have run; e.g. with
            // READ granted and WRITE denied, only WRITE is asked for.
            if (ContextCompat.checkSelfPermission(InitApp.getAppContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                // Called with no arguments, so onResults receives an empty results array.
                callback.onResults();
            }
        } else if (callback != null && activity instanceof FragmentActivity) {
            // The answer comes back to a headless fragment, which holds the callback.
            Requester requester = new Requester();
            requester.callback = callback;
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(requester, null).commitNow();
            // commitNow attached the fragment synchronously, so it has a host when it asks;
            // Requester ignores the request code 1.
            requester.requestPermissions(missing.toArray(new String[missing.size()]), 1);
        } else if (activity != null) {
            // The answer goes to the activity's own onRequestPermissionsResult, and any callback
            // given is never run.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 1);
        }
    }

    /**
     * Added for one request: runs its callback when the system answers that all were granted.
     */
    public static class Requester extends Fragment {

        /**
         * Set by request just after construction; when null, the answer is ignored.
         */
        Callback<Object> callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty grantResults array gives false from the start; otherwise every entry must
            // be granted, e.g. [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // The fragment removes itself whatever the answer; commitAllowingStateLoss lets this
            // run even after the activity has saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (granted && callback != null) {
                callback.onResults();
            }
        }
    }
}
