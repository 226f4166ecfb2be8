/*
 * Loads log entries page by page on a QueryLogTask thread and reports progress to registered
 * Handlers as messages. getLogItems in the idle state starts page 1, and loadNextPage advances
 * only while more pages remain. Each successful result appends entries to logItems and sets the
 * state to 4 or 5. reset clears the items and returns to idle. The worker field marks the one
 * current task, and results from any other thread are dropped.
 */
package com.taltafen.mini.main.log;

import android.content.Context;
import android.os.Handler;

import com.taltafen.mini.main.http.LogItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.network.QueryLogTask;
import com.taltafen.mini.response.ResponseQueryLog;

import java.util.ArrayList;

public class LogLoader implements QueryLogTask.QueryLogListener {
    /**
     * Pairs a Handler with the what code its messages carry.
     */
    public class ListenerEntry {
        Handler handler;
        int what;
    }

    // 1: idle, 2: loading, 4: more pages available, 5: last page loaded, 7/8/10/11: error states
    private int state = 1;
    private ArrayList<LogItem> logItems = new ArrayList<LogItem>();
    private boolean stopRequested = false;
    /**
     * volatile because the worker thread reads it in onResult to compare against itself, while the
     * caller thread writes it.
     */
    private volatile QueryLogTask worker = null;
    private int totalCount = 0;

    private ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();


    /**
     * One-based page index. Only loadNextPage increments it, and reset sets it back to 1.
     */
    private int pageIndex = 1;
    private final Context context;

    public int getTotalCount() {
        return totalCount;
    }

    public LogLoader(Context context) {
        this.context = context;
    }

    /**
     * Synchronized because notifyListeners iterates the same list from the worker thread.
     */
    public void addListener(Handler handler, int what) {
        ListenerEntry entry = new ListenerEntry();
        entry.handler = handler;
        entry.what = what;
        synchronized (listeners) {
            listeners.add(entry);
        }
    }

    private void notifyListeners(int message, int arg1, Object obj) {
        synchronized (listeners) {
            for (ListenerEntry entry : listeners) {
                // arg1 carries the event code (1 started, 2 data update, 4 response), arg2 the
                // state or 0, and obj the Result or 0.
                entry.handler.sendMessage(entry.handler.obtainMessage(entry.what, message, arg1, obj));
            }
        }
    }

    public void loadNextPage() {
        // Calls made while loading, after the last page or in an error state are ignored, so
        // repeated triggers cannot request the same page twice.
        if (4 == state ){
            pageIndex++;
            startLoading();
        }
    }

    public void reset(){
        synchronized (logItems) {
            logItems.clear();
        }
        // A worker still running is let go, and its result is ignored when it arrives.
        worker = null;
        pageIndex = 1;
        state = 1;
        // 2: data update
        notifyListeners(2,0,0);
    }

    public ArrayList<LogItem> getLogItems() {
        ArrayList<LogItem> result = new ArrayList<LogItem>();
        // State 1 starts a load and returns a fresh empty list. Otherwise callers get a copy of
        // the items loaded so far.
        if (1 == state) {
            startLoading();
        } else {
            synchronized (logItems) {
                result = new ArrayList<LogItem>(logItems);
            }
        }
        return result;
    }

    public int getState() {
        return state;
    }

    private void startLoading() {
        // Joins any worker still alive, blocking the calling thread until it ends. An interrupted
        // join is ignored.
        stopWorker();

        // State 2 is set before the thread starts, so getLogItems and loadNextPage cannot start a
        // second load meanwhile.
        state = 2;
        stopRequested = false;

        worker = new QueryLogTask(context, this, pageIndex);

        worker.start();
    }

    private void stopWorker() {
        if (worker != null) {
            if (worker.isAlive()) {
                stopRequested = true;
                try {
                    worker.join();
                } catch (InterruptedException e) {
                }
            }
        }

        worker = null;
    }

    @Override
    public void onStart() {
        // 1: query started
        notifyListeners(1, 0, 0);
    }

    @Override
    public void onResult(Result result, ResponseQueryLog statistics) {
        // A result from a task that reset or a newer load has replaced is discarded without
        // changing the state or notifying listeners.
        if (Thread.currentThread() != worker) {
            return;
        }
        switch (result.statusCode) {
            case 200:
                totalCount = statistics.getTotal_count();
                // The page at or past total_pages (0 for an empty log) is the last one.
                if (pageIndex >= statistics.getTotal_pages()) {
                    state = 5;
                } else {
                    state = 4;
                }
                synchronized (logItems){
                    for (ResponseQueryLog.LogListBean log : statistics.getLog_list()){
                        LogItem logItem = new LogItem();
                        logItem.setContent(log.getContent());
                        logItem.setModule(log.getModule());
                        logItem.setReport_timestamp(log.getReport_timestamp());
                        logItems.add(logItem);
                    }
                }
                break;
            // Each known error code maps to its own state, so listeners can tell the failures
            // apart through arg2.
            case -1:
                state = 8;
                break;
            case 101:
                state = 10;
                break;
            case 103:
                state = 7;
                break;
            case 232:
                state = 11;
                break;
        }
        // 4: query response
        notifyListeners(4, state, result);

        // Cleared, as no request is running now.
        worker = null;
    }

}
