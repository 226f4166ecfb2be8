package com.taltafen.mini.util;

/**
 * A listener for work done elsewhere. Results go down one chain (onSuccess, onResult,
 * onPostExecute, onComplete, onSelect) and errors down another (onError, onProgressUpdate,
 * onPrepare): whichever name a subclass overrides receives what the task delivers.
 */
public class BaseAsyncTask<T> {

    public void onSuccess(T[] results) {
        onResult(results);
    }

    public void onResult(T... results) {
        onPostExecute(results);
    }

    public void onPostExecute(T... results) {
        onComplete(results);
    }

    public void onComplete(T[] results) {
        onSelect(results);
    }

    public void onSelect(T[] results) {
    }

    public void onError(Object error) {
        onProgressUpdate(error);
    }

    public void onProgressUpdate(Object value) {
        onPrepare(value);
    }

    public void onPrepare(Object value) {
    }
}
