/*
 * Generic callback whose onResults takes any number of results, including none.
 */
package com.taltafen.mini;

public interface Callback<T> {

    void onResults(T... results);
}
