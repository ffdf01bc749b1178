/*
 * Builds OkHttp clients lazily, one per calling thread, and sends GET, raw POST and form POST
 * calls synchronously on the caller's thread. Every client has a 3 s connect and 5 s read timeout.
 * postForm is the only method that can pick the second client, and it does so only when the caller
 * allows it and the URL is https. formatURL and formPairs turn the same map into a query string or
 * a form.
 */
package com.velmenex.http.util;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The OkHttp twin of com.velmenex.mobile.http.HttpUtils: one client per thread, and a client
 * that accepts any certificate only for https form posts that allow it.
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	/**
	 * Each ThreadLocal starts empty on every thread, so a thread builds its own client on first
	 * use and never shares it with other threads.
	 */
	static ThreadLocal<OkHttpClient> mClient = new ThreadLocal<OkHttpClient>();
	static ThreadLocal<OkHttpClient> mUnsafeClient = new ThreadLocal<OkHttpClient>();

	/**
	 * Shared by both clients, so changing the timeouts here changes both.
	 */
	private static OkHttpClient.Builder newBuilder() {
		return new OkHttpClient.Builder()
				.connectTimeout(3000, TimeUnit.MILLISECONDS)
				.readTimeout(5000, TimeUnit.MILLISECONDS);
	}

	public static OkHttpClient getHttpClient() {
		if (mClient.get() == null) {
			mClient.set(newBuilder().build());
		}
		return mClient.get();
	}

	public static OkHttpClient getUnsafeHttpClient() {
		if (mUnsafeClient.get() == null) {
			OkHttpClient.Builder builder = newBuilder();
			try {
				X509TrustManager trustAll = new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				};
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());
				builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
				builder.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Runs even if the TLS setup above throws; in that case this thread keeps a client
			// with only the plain timeouts.
			mUnsafeClient.set(builder.build());
		}
		return mUnsafeClient.get();
	}

	/**
	 * Appends the URL-encoded pairs to baseURL, which already ends in '?'.
	 */
	public static String formatURL(String baseURL, Map<String, String> params) {
		// With an empty map the result is baseURL unchanged.
		StringBuilder sb = new StringBuilder(baseURL);
		// Counts the entries written so far, so '&' goes between pairs but not after the last one.
		int n = 0;
		Set<Map.Entry<String, String>> entrySet = params.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			sb.append(entry.getKey()).append('=');
			try {
				// A null value leaves "key=" with nothing after it. Example: {a="x y", b=null}
				// appended to "u?" gives "u?a=x+y&b=", because URLEncoder writes a space as '+';
				// keys are not encoded.
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			n++;
			if (n != entrySet.size()) {
				sb.append('&');
			}
		}
		return sb.toString();
	}

	/**
	 * The same pairs as a form for HttpTask.doPost; a null value is sent empty, as in formatURL.
	 */
	public static ArrayList<Pair<String, String>> formPairs(Map<String, String> params) {
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Keeps the map's iteration order, so a HashMap gives no fixed field order.
			pairs.add(new Pair<String, String>(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
		}
		return pairs;
	}

	/**
	 * context is not used by get, post or postForm; the call blocks, and the caller must close the
	 * Response.
	 */
	public static Response get(Context context, String http_uri) throws IOException {
		Request request = new Request.Builder().url(http_uri).build();
		return getHttpClient().newCall(request).execute();
	}

	public static Response post(Context context, String http_uri, RequestBody body) throws IOException {
		Request request = new Request.Builder().url(http_uri).post(body).build();
		return getHttpClient().newCall(request).execute();
	}

	public static Response postForm(Context context, String http_uri, ArrayList<Pair<String, String>> data,
			boolean httpsAllowedToBypassSSL) throws IOException {
		FormBody.Builder form = new FormBody.Builder();
		// A null list sends an empty form instead of failing.
		if (data != null) {
			for (Pair<String, String> pair : data) {
				form.add(pair.first, pair.second);
			}
		}
		Request request = new Request.Builder().url(http_uri).post(form.build()).build();
		boolean isHttps = request.url().isHttps();
		// Example: https with the flag set uses getUnsafeHttpClient; http with the flag set, or
		// https without it, uses getHttpClient.
		OkHttpClient client = (httpsAllowedToBypassSSL && isHttps) ? getUnsafeHttpClient() : getHttpClient();
		Log.d(TAG, "postForm " + http_uri);
		return client.newCall(request).execute();
	}
}
