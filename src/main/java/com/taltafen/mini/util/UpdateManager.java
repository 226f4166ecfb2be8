/*
 * Asks the server for a newer app version and, when there is one, shows a dialog that hands the
 * APK download to a bound download service. checkUpdate runs a CheckVersionTask whose callback
 * switches to the UI thread and picks a reaction from the result status; silent mode suppresses
 * the "latest" hint and error handling. bindDownloadService must be called and the connection
 * established before the user presses download, because startDownload calls downloadService, which
 * stays null until onServiceConnected.
 */
package com.taltafen.mini.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.business.request.CheckVersionTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.http.UpdateInfo;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.receiver.UpdateReceiver;
import com.taltafen.mini.service.DownloadEntry;
import com.taltafen.mini.service.DownloadService;
import com.taltafen.mini.service.IDownloadCallback;
import com.taltafen.mini.service.IDownloadService;

public class UpdateManager {
    private static final String TAG = UpdateManager.class.getSimpleName();

    private Activity activity;
    private boolean silent;
    private CheckVersionTask updateChecker;
    private IDownloadService downloadService = null;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = IDownloadService.Stub.asInterface(service);
        }

    };

    public UpdateManager(Activity activity, boolean silent) {
        this.activity = activity;
        this.silent = silent;
    }

    public void checkUpdate() {
        // A non-null checker means a check is running, so calls made while waiting start nothing;
        // the callback clears the field so a later call can check again.
        if (updateChecker == null) {
            updateChecker = new CheckVersionTask(activity.getApplicationContext(), new CheckVersionTask.Callback() {

                @Override
                public void onResult(final Result result, int type, final UpdateInfo info) {
                    updateChecker = null;
                    // The result can arrive after the Activity has finished, and the finishing
                    // state is checked again on the UI thread because it can change before the
                    // Runnable runs.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Status 200 shows the update dialog, 300 shows the app_update_latest
                            // hint, and any other status goes to handleError; in silent mode only
                            // the update dialog appears.
                            if (result.statusCode == 200) {
                                UpdateDialog dialog = new UpdateDialog(activity, info);
                                if (!activity.isFinishing())
                                    dialog.show();
                            } else if (result.statusCode == 300) {
                                if (!silent) {
                                    HintDialog hintDialog = new HintDialog(activity, R.string.app_update_latest);
                                    if (!activity.isFinishing())
                                        hintDialog.show();
                                }
                            } else if (!silent) {
                                result.handleError(activity);
                            }
                        }
                    });
                }

                @Override
                public void onStart() {
                }

            });

            updateChecker.start();
        }
    }


    public void bindDownloadService() {
        DownloadService.bind(activity.getApplicationContext(), connection);
    }

    public void unbindDownloadService() {
        DownloadService.unbind(activity.getApplicationContext(), connection);
    }

    /**
     * Touches outside the dialog do not close it, the left button only dismisses, and the right
     * one starts the download; the dialog stays open only when startDownload returns true.
     */
    private class UpdateDialog extends Dialog implements View.OnClickListener {
        private final UpdateInfo updateInfo;

        public UpdateDialog(Context context, UpdateInfo updateInfo) {
            super(context, R.style.BaseDialog);
            // setContentView must come before the findViewById calls below, which would otherwise
            // return null.
            setContentView(R.layout.dialog_update);
            setCanceledOnTouchOutside(false);
            this.updateInfo = updateInfo;
            ((TextView) findViewById(R.id.version_name)).setText(this.updateInfo.getVersionName());
            ((TextView) findViewById(R.id.size)).setText(CommonUtils.formatSize(this.updateInfo.size));
            ((TextView) findViewById(R.id.description)).setText(this.updateInfo.updateDesc);
            findViewById(R.id.btn_left).setOnClickListener(this);
            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.btn_left:
                        dismiss();
                        break;
                    case R.id.btn_right:
                        if (!startDownload()) {
                            dismiss();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        private boolean startDownload() {
            DownloadEntry entry = updateInfo.toDownloadEntry();
            // 安装包已下载，直接打开安装
            if (entry.state == 4) {
                CommonUtils.openApk(InitApp.getAppContext(), entry.filePath);
                // Returning true leaves the dialog open while the installer comes up.
                return true;
            } else {
                try {
                    // The task id returned by the service is stored back in the entry before that
                    // entry is passed to setNotification and setCompleteIntent.
                    entry.taskId = downloadService.addTask(entry, (IDownloadCallback) null);

                    // UpdateInfo is flattened into a Parcel and rewound, and its raw bytes travel
                    // to UpdateReceiver as the "extra_data" extra; the Parcel is recycled only
                    // after marshall has copied them out.
                    Parcel dest = Parcel.obtain();
                    updateInfo.writeToParcel(dest);
                    dest.setDataPosition(0);

                    Intent intent = new Intent(activity.getApplicationContext(), UpdateReceiver.class);
                    intent.putExtra("extra_data", dest.marshall());
                    dest.recycle();

                    // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so they
                    // resolve to the same broadcast whose extras are replaced with the latest
                    // update info.
                    downloadService.setNotification(entry, true, updateInfo.getVersionName(), PendingIntent.getBroadcast(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    downloadService.setCompleteIntent(entry, PendingIntent.getBroadcast(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                    CommonUtils.showToast(activity.getApplicationContext(),
                            activity.getApplicationContext().getString(R.string.download_service_state_downloading, updateInfo.getVersionName()));

                } catch (RemoteException e) {
                    // A failed remote call is only logged, and returning false then dismisses the
                    // dialog.
                    Log.e(TAG, "update failed", e);
                }
                return false;
            }
        }
    }
}
