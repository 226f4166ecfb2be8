/*
 * Describes a request that has a URL and is started asynchronously with a callback.
 */
package com.taltafen.mini.util.http;

public interface Call extends Cloneable {

    /**
     * 返回请求的 Url。
     */
    String getUrl();

    void enqueue(Callback callback);

}
