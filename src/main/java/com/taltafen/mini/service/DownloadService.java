/*
 * Runs downloads for bound clients. addTask registers a Task under a new id and starts a thread
 * that streams the URL into a .tmp file, then renames that file onto entry.filePath. The caller
 * must copy the returned id into entry.taskId before calling setNotification or setCompleteIntent,
 * because both look the task up by that field. The tasks map is guarded by its own monitor and
 * each Task by the Task's monitor, which the download thread also takes when it records its
 * result.
 */
package com.taltafen.mini.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.taltafen.mini.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each added entry on its own thread into entry.filePath, then sends the entry's
 * complete intent. A notification shows the progress when asked for.
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Keyed by task id, and read or written only inside synchronized (tasks).
     */
    private final SparseArray<Task> tasks = new SparseArray<Task>();
    /**
     * Starts at 1, so an entry whose taskId was never set (still 0) finds no task.
     */
    private int nextTaskId = 1;

    public static void bind(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void unbind(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    /**
     * Per-download state. done, completeIntent and the notification fields change only while the
     * Task's monitor is held.
     */
    private static class Task {
        int id;
        DownloadEntry entry;
        boolean done;
        boolean showNotification;
        String title;
        PendingIntent contentIntent;
        PendingIntent completeIntent;
    }

    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public int addTask(DownloadEntry entry, IDownloadCallback callback) {
            final Task task = new Task();
            task.entry = entry;
            synchronized (tasks) {
                task.id = nextTaskId++;
                tasks.put(task.id, task);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(task);
                }
            }, "DownloadService " + entry.url).start();
            return task.id;
        }

        @Override
        public void setNotification(DownloadEntry entry, boolean show, String title, PendingIntent intent) {
            Task task = findTask(entry);
            if (task != null) {
                synchronized (task) {
                    task.showNotification = show;
                    task.title = title;
                    task.contentIntent = intent;
                    notifyState(task);
                }
            }
        }

        @Override
        public void setCompleteIntent(DownloadEntry entry, PendingIntent intent) {
            Task task = findTask(entry);
            if (task != null) {
                synchronized (task) {
                    task.completeIntent = intent;
                    // The download may have finished before the intent was set.
                    if (task.done) {
                        sendComplete(task);
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Looks the task up by entry.taskId rather than by the entry object, so a parcelled copy of
     * the entry still finds its task.
     */
    private Task findTask(DownloadEntry entry) {
        synchronized (tasks) {
            return tasks.get(entry.taskId);
        }
    }

    /**
     * Writes into filePath plus ".tmp" and renames onto filePath only after the whole stream is
     * read. A file at filePath with the expected size therefore means a finished download, which
     * is what DownloadEntry's constructor checks.
     */
    private void download(Task task) {
        DownloadEntry entry = task.entry;
        File file = new File(entry.filePath);
        File tmpFile = new File(entry.filePath + ".tmp");
        boolean ok = false;
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = connection.getInputStream();
                out = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                connection.disconnect();
            }
            // renameTo returns false instead of throwing, so a failed rename also counts as a
            // failed download.
            ok = tmpFile.renameTo(file);
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + entry.url, e);
        }
        // Records the result under the Task's monitor. Either setCompleteIntent sees done here, or
        // its intent is already set when sendComplete runs, so a finished download cannot miss the
        // intent.
        synchronized (task) {
            task.done = ok;
            // 4 marks done and 3 marks failed. On failure done stays false, and notifyState reads
            // state 3 to pick the failure text.
            entry.state = ok ? 4 : 3;
            notifyState(task);
            if (ok) {
                sendComplete(task);
            }
        }
    }

    /**
     * Nothing is sent while no intent is set. A cancelled intent is only logged.
     */
    private void sendComplete(Task task) {
        if (task.completeIntent != null) {
            try {
                task.completeIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "complete intent canceled", e);
            }
        }
    }

    private void notifyState(Task task) {
        if (!task.showNotification) {
            return;
        }
        // done gives the finished text and state 3 the failure text. Anything else gives the
        // downloading string with the title filled in.
        String text = task.done ? "下载完成" : task.entry.state == 3 ? "下载失败"
                : getString(R.string.download_service_state_downloading, task.title);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. Creating the same channel id on each call
        // still leaves one channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                    new NotificationChannel("download", "下载", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, "download")
                .setSmallIcon(task.done ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
                .setContentTitle(task.title)
                .setContentText(text)
                .setContentIntent(task.contentIntent)
                .setAutoCancel(true)
                .build();
        // The task id serves as the notification id, so each update replaces the earlier
        // notification for that download.
        manager.notify(task.id, notification);
    }
}
