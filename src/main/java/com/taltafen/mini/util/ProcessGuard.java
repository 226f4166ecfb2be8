/*
 * Keeps a process-wide singleton list of string keys that callers register with addEntry and
 * release with removeEntry, logging the keys still held after each removal. The singleton stores
 * only the application context, so no Activity is retained.
 */
package com.taltafen.mini.util;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 进程守护。
 */
public class ProcessGuard {

    private static final String TAG = ProcessGuard.class.getSimpleName();

    private Context appContext;
    private static ProcessGuard instance;
    private List<Entry2> entries = new ArrayList<>();

    private Runnable killTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (entries.size() == 0) {
                    MobclickAgent.onKillProcess(appContext);
                }
            } catch (Exception ignored) {
            }
        }
    };

    public static synchronized final ProcessGuard getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessGuard(context);
        }
        return instance;
    }

    private ProcessGuard(Context context) {
        appContext = context.getApplicationContext();
    }

    public synchronized void addEntry(String key) {
        entries.add(new Entry2(key));
    }

    public synchronized void removeEntry(String key) {
        // Only the first entry with a matching key is removed, so a key added twice must be
        // removed twice; breaking right after the removal avoids the
        // ConcurrentModificationException the for-each iterator would throw if iteration went on.
        for (com.taltafen.mini.util.ProcessGuard.Entry2 entry : entries) {
            if (entry.key.equals(key)) {
                entries.remove(entry);
                break;
            }
        }
        refresh();
    }


    private synchronized void refresh() {
        logEntries();
        if (entries.size() == 0) {
        }
    }

    private void logEntries() {
        for (Entry2 entry : entries) {
            Log.d(TAG, "activated entry: " + entry.key);
        }
    }

    public static class Entry2 {
        public String key;

        public Entry2(String key) {
            this.key = key;
        }
    }

}
