/*
 * Builds Apache HttpClient instances, picks an HTTP proxy from the carrier APN when not on Wi-Fi,
 * and posts URL-encoded forms carrying a persisted "token" cookie. postForm reads the token's
 * value, domain, path and version from SmartPrefs and sends it with a device_info cookie. After a
 * 200 response it saves the token the server holds, provided its timestamp is not older than the
 * stored one. Each postForm call builds its own client and shuts it down at the end, so no
 * connections are pooled across calls.
 */
package com.taltafen.mini.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.taltafen.mini.prefs.SmartPrefs;

public class NetUtils {
	/**
	 * Each row holds an APN name, proxy host and proxy port. A row with an empty host marks a
	 * known APN that connects directly.
	 */
	private static final String[][] apnTable = {
			{ "cmwap", "10.0.0.172", "80" }, { "uniwap", "10.0.0.172", "80" },
			{ "uninet", "", "" }, { "ctwap", "10.0.0.200", "80" },
			{ "ctnet", "", "" }, { "3gwap", "10.0.0.172", "80" },
			{ "3gnet", "", "" }
	};

	/**
	 * Uses HTTP/1.1, at most 10 pooled connections, a 10 s wait for a pooled connection, a 10 s
	 * connect timeout, a 30 s read timeout, stale-connection checks and an 8 KB socket buffer.
	 * Plain "http" on port 80 is always registered. An extra scheme is added only when schemeName
	 * is non-empty, and it uses the same plain socket factory.
	 */
	public static HttpClient createHttpClient(Context context, String schemeName, int schemePort) {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		ConnManagerParams.setMaxTotalConnections(params, 10);
		ConnManagerParams.setTimeout(params, 1000 * 10); // 10s

		HttpConnectionParams.setConnectionTimeout(params, 1000 * 10); // 10s
		HttpConnectionParams.setSoTimeout(params, 1000 * 30); // 30s
		// 设置是否检查连接
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// A null proxy means connections go direct.
		ConnRouteParams.setDefaultProxy(params, getProxyHost(context));

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		final SocketFactory socketFactory = PlainSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("http", socketFactory, 80));
		
		if (!TextUtils.isEmpty(schemeName)) {
			schemeRegistry.register(new Scheme(schemeName, socketFactory, schemePort));
		}

		ClientConnectionManager connManager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		return new DefaultHttpClient(connManager, params);
	}

	public static HttpClient createDefaultHttpClient(Context context) {
		return createHttpClient(context, null, 0);
	}

	/**
	 * 判断Wi-Fi是连接
	 * 
	 * @param context
	 * @return 是否连接
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null on devices without Wi-Fi, which counts as not connected.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null) {
			return info.isConnected();// 判断是否连接
		}
		return false;
	}

	/**
	 * Wi-Fi gives no proxy. An APN found in the table gives its proxy, or none when the row's host
	 * is empty. Any other APN falls back to the system default proxy. Example: a matching row with
	 * a host and port "80" yields an HttpHost on port 80.
	 */
	private static HttpHost getProxyHost(Context context) {
		if (isWifiConnected(context)) {
			return null;
		}

		String apnName = getApnName(context);
		String apnHost = "";
		String apnPort = "";

		boolean handlerProxy = false;
		for (String[] apn : apnTable) {
			// getApnName lowercases the name, so table rows must be lowercase to match.
			if (apn[0].equals(apnName)) {
				apnHost = apn[1];
				apnPort = apn[2];
				handlerProxy = true;
				break;
			}
		}

		if (!handlerProxy) {
			return getSystemProxy(context);
		}

		if (!TextUtils.isEmpty(apnHost)) {
			return new HttpHost(apnHost, Integer.parseInt(apnPort));
		} else {
			return null;
		}
	}

	/**
	 * Reads the "apn" column of the preferred APN row. A null cursor, no row or an empty name
	 * gives "UNKNOWN", and any exception leaves "UNKNOWN" as well.
	 */
	private static String getApnName(Context context) {
		String apnName = "UNKNOWN";

		try {
			Uri PREFERRED_URI = Uri
					.parse("content://telephony/carriers/preferapn");
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(PREFERRED_URI, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					apnName = cursor
							.getString(cursor
							.getColumnIndex("apn"));
					if (!TextUtils.isEmpty(apnName)) {
						apnName = apnName.toLowerCase(Locale.getDefault());
					} else {
						apnName = "UNKNOWN";
					}
				} else {
					apnName = "UNKNOWN";
				}
				cursor.close();
			} else {
				apnName = "UNKNOWN";
			}
		} catch (Exception e) {
		}

		return apnName;
	}

	// 获取系统默认代理
	private static HttpHost getSystemProxy(Context context) {
		// Uses the platform's global default proxy; an empty or null host means no proxy.
		final String host = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		if (host != null && host.length() > 0) {
			return new HttpHost(host, port);
		} else {
			return null;
		}
	}

	public static String postForm(Context context, String url,
			List<? extends NameValuePair> data) {
		// If the entity cannot be built it stays null, and the post is sent without a body.
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(data, HTTP.UTF_8);
		} catch (Exception e) {
			Log.w("NetUtils", "new UrlEncodedFormEntity failed", e);
		}

		HttpPost post = new HttpPost(url);
		post.setEntity(entity);

		BasicCookieStore cookieStore = new BasicCookieStore();
		HttpContext localContext = new BasicHttpContext();
		// The token cookie is rebuilt from stored values. The defaults are an empty value and
		// domain, path "/" and version 0.
		BasicClientCookie cookie = new BasicClientCookie("token",
				SmartPrefs.getString2(context, "http_cookie_token_value", ""));
		cookie.setDomain(SmartPrefs.getString2(context, "http_cookie_token_domain", ""));
		cookie.setPath(SmartPrefs.getString2(context, "http_cookie_token_path", "/"));
		cookie.setVersion(SmartPrefs.getInt2(context, "http_cookie_token_version", 0));
		cookieStore.addCookie(cookie);
		
		// device_info carries the whitespace-free model name and reuses the token's domain, path
		// and version, so both cookies go to the same host.
		BasicClientCookie devCookie = new BasicClientCookie("device_info", getDeviceModel());
		devCookie.setDomain(SmartPrefs.getString2(context, "http_cookie_token_domain", ""));
		devCookie.setPath(SmartPrefs.getString2(context, "http_cookie_token_path", "/"));
		devCookie.setVersion(SmartPrefs.getInt2(context, "http_cookie_token_version", 0));
		cookieStore.addCookie(devCookie);
		// With the store in the request context, the client sends these cookies and records any
		// cookies the response sets into the same store, which is read back below.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		
		HttpClient client = createDefaultHttpClient(context);
		String result = null;
		try {
			HttpResponse response = client.execute(post, localContext);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
				// The store holds the cookies sent plus any the server set. If the server set no
				// token, the loop finds the one that was sent.
				CookieStore htcookieStore = (CookieStore) localContext.getAttribute(ClientContext.COOKIE_STORE);
				if (htcookieStore != null) {
					List<Cookie> cookies = htcookieStore.getCookies();
					if (cookies != null) {
						String cookieValue = "";
						String cookieDomain = "";
						String cookiePath = "";
						int cookieVersion = 0;
						long timestamp = 0;
						for (Cookie cook : cookies) {
							if ("token".equals(cook.getName())) {
								cookieValue = cook.getValue();
								cookieDomain = cook.getDomain();
								cookiePath = cook.getPath();
								cookieVersion = cook.getVersion();
							} else if ("timestamp".equals(cook.getName())) {
								// A non-numeric timestamp throws and is logged by the outer catch.
								// result already holds the body and is still returned, but nothing
								// is saved.
								timestamp = Long.valueOf(cook.getValue());
							}
						}
						// Saves only when the response timestamp is at least the stored one, so an
						// older response cannot overwrite a newer token. Example: stored 1700 and
						// received 1650 means the save is skipped. Without a timestamp cookie the
						// value stays 0, which passes only while the stored timestamp is also 0.
						if (timestamp >= SmartPrefs.getLong2(context, "http_cookie_token_timestamp", 0L)) {
							SmartPrefs.putString(context, "http_cookie_token_value", cookieValue);
							SmartPrefs.putString(context, "http_cookie_token_domain", cookieDomain);
							SmartPrefs.putString(context, "http_cookie_token_path", cookiePath);
							SmartPrefs.putInt(context, "http_cookie_token_version", cookieVersion);
							SmartPrefs.putLong(context, "http_cookie_token_timestamp", timestamp);
						}
					}
					
				}
			} else {
				Log.w("NetUtils", "connect failed getStatusCode:"
						+ response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			Log.w("NetUtils", "connect failed", e);
		}
		// Runs after success or a caught failure and closes this call's connections. result is
		// null after a non-200 status or an exception raised before the body was read.
		client.getConnectionManager().shutdown();
		return result;
	}

	/**
	 * 是否有活动的网络连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			return info.isConnected();
		}

		return false;
	}
	
	public static String getDeviceModel() {
		String model = Build.MODEL;
		// Removes every whitespace character, so "Model X 2" becomes "ModelX2". A null model gives
		// an empty string.
		return model != null ? model.trim().replaceAll("\\s*", "") : "";
	}
}
