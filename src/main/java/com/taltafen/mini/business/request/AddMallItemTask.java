/*
 * Uploads a new mall item as a multipart POST on a background thread and reports back through
 * AddMallItemCallback. The caller builds the task with the item fields and an optional image path,
 * then starts it. run() calls onStart, builds the form and sends it with a token cookie read from
 * SmartPrefs. It writes any token cookie the server returns back under the same prefs keys, then
 * calls onResult. Both callback methods run on the worker thread, so UI work must be posted back,
 * and with a null callback nothing is sent.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.util.NetUtils;

import java.io.File;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AddMallItemTask extends Thread {
    private static final String TAG = AddMallItemTask.class.getSimpleName();

    private final Context context;
    private final AddMallItemCallback callback;
    private String title;
    private int score;
    private float price;
    private int duration;
    /**
     * May be null or empty, in which case the request carries no image part.
     */
    private String imagePath;

    public AddMallItemTask(final Context context, AddMallItemCallback callback,
            String title, int score, float price, int duration, String imagePath) {
        super();
        this.context = context;
        this.callback = callback;
        this.title = title;
        this.score = score;
        this.price = price;
        this.duration = duration;
        this.imagePath = imagePath;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // This check wraps the whole request, so a task built with a null callback returns without
        // touching the network.
        if (callback != null) {
            callback.onStart();

            // Starts at -1 and the JSON branch relies on Result.parseJson to replace it, so a body
            // that is not valid JSON reaches onResult still carrying -1.
            Result result = new Result();
            result.statusCode = -1;

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // File only wraps the path; its bytes are streamed when the body is written during
            // execute, so a missing file shows up as an exception in the try below.
            if (!TextUtils.isEmpty(imagePath)) {
                File file = new File(imagePath);
                builder.addBinaryBody("img", file);
            }
            // Text parts are declared UTF-8 so non-ASCII titles survive. Numbers go through
            // String.valueOf, so price 12.5f is sent as "12.5" and 10f as "10.0".
            builder.addTextBody("title", title, ContentType.create("text/plain", Consts.UTF_8));
            builder.addTextBody("score", String.valueOf(score), ContentType.create("text/plain", Consts.UTF_8));
            builder.addTextBody("price", String.valueOf(price), ContentType.create("text/plain", Consts.UTF_8));
            builder.addTextBody("duration", String.valueOf(duration), ContentType.create("text/plain", Consts.UTF_8));
            // The version segment is fixed at v1 here rather than read from
            // StorageConfig.apiVersion; baseUrl "base" gives base/member/api/v1/add_mall_item/.
            String url = String.format("%s/member/api/v1/add_mall_item/", StorageConfig.baseUrl);
            HttpPost post = new HttpPost(url);

            HttpEntity entity = builder.build();
            post.setEntity(entity);
            String jsonStr = null;

            // Send the stored token cookie and keep the one returned by the server
            CookieStore cookieStore = new BasicCookieStore();
            HttpContext httpContext = new BasicHttpContext();
            // The outgoing cookie is rebuilt from the saved value, domain, path and version. Until
            // a token has been saved, these default to an empty value and domain, path "/" and
            // version 0.
            BasicClientCookie newCookie = new BasicClientCookie("token", SmartPrefs.getString2(
                    context, "http_cookie_token_value", ""));
            newCookie.setDomain(SmartPrefs.getString2(context, "http_cookie_token_domain", ""));
            newCookie.setPath(SmartPrefs.getString2(context, "http_cookie_token_path", "/"));
            newCookie.setVersion(SmartPrefs.getInt2(context, "http_cookie_token_version", 0));
            cookieStore.addCookie(newCookie);
            // Putting the store in the per-request context makes the client send this cookie and
            // add response cookies to the same store, which is read back after execute.
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            // A fresh client is made per task, and its connection manager is shut down after the
            // try.
            HttpClient httpClient = NetUtils.createDefaultHttpClient(context);
            try {
                HttpResponse response = httpClient.execute(post, httpContext);
                int statusCode = response.getStatusLine().getStatusCode();
                // Cookies are saved only on HTTP 200; any other status still has its body read and
                // parsed.
                if (statusCode == HttpStatus.SC_OK) {
                    jsonStr = EntityUtils.toString(response.getEntity());
                    CookieStore cook = (CookieStore) httpContext
                            .getAttribute(ClientContext.COOKIE_STORE);
                    if (cook != null) {
                        List<Cookie> cookies = cook.getCookies();
                        if (cookies != null) {
                            // Each cookie named token overwrites all four prefs keys, so if
                            // several are in the store the last one wins.
                            for (Cookie temp : cookies) {
                                if ("token".equals(temp.getName())) {
                                    SmartPrefs.putString(context, "http_cookie_token_value",
                                            temp.getValue());
                                    SmartPrefs.putString(context, "http_cookie_token_domain",
                                            temp.getDomain());
                                    SmartPrefs.putString(context, "http_cookie_token_path",
                                            temp.getPath());
                                    SmartPrefs.putInt(context, "http_cookie_token_version",
                                            temp.getVersion());
                                }
                            }
                        }
                    }
                } else {
                    // The error body is logged and then handled like a success body, so whatever
                    // status fields it holds reach the callback through parseJson.
                    jsonStr = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "result:\n" + jsonStr);
                }
            } catch (Exception e) {
                Log.w(TAG, "connect failed", e);
            }
            // Reached on every path through the try, because the catch takes every Exception.
            httpClient.getConnectionManager().shutdown();
            // Null and "" both count as no reply and give status 102.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result);
            } else {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    result.parseJson(json);
                } catch (Exception e) {

                }
                callback.onResult(result);
            }
        }
    }

    /**
     * Called on the task's own thread: onStart first, then onResult at most once.
     */
    public interface AddMallItemCallback {
        public void onStart();

        public void onResult(Result result);
    }
}
