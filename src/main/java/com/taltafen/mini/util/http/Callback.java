/*
 * Receives the start of a request, then its parsed result along with a typed payload.
 */
package com.taltafen.mini.util.http;

import com.taltafen.mini.main.http.Result;

public interface Callback<T> {

    void onSuccess(Result Result, T t);

    void onStart();

}
