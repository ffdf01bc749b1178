/*
 * Sends a GET request whose query string is built from a parameter map and hands the parsed
 * OrderInfo, or null on cancellation, to a listener. The instance tracks one in-flight HttpTask:
 * each doRequest cancels the previous one, and each callback clears the field, after which
 * doCancel returns false.
 */
package com.velmenex.mobile.util;

import android.content.Context;
import android.util.Log;

import com.velmenex.http.util.HttpListener;
import com.velmenex.http.util.HttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class OrderInfoTask {
	private static final String TAG = "OrderInfoTask";
	
	private HttpTask mHttpTask;

	public static OrderInfoTask newInstance() {
		return new OrderInfoTask();
	}
	
	public void doRequest(Context context, String baseURL,
			final Map<String, String> params, final OrderInfoListener listener) {
		if (mHttpTask != null) {
			mHttpTask.cancel(true);
		}		
		StringBuilder sb = new StringBuilder();
		sb.append(baseURL).append("?");
		int n = 0;
		Set<Map.Entry<String, String>> entrySet = params.entrySet();
		// Values are URL-encoded as UTF-8 but keys are appended as given; a null value yields
		// "key=" with nothing after it.
		for (Map.Entry<String, String> entry : entrySet) {
			sb.append(entry.getKey()).append('=');
			try {
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The counter puts '&' only between pairs: with two entries, n reaches 1 and then 2,
			// so the separator is written only after the first.
			n++;
			if (n != entrySet.size()) {
				sb.append('&');
			}
		}
		final String url = sb.toString();

		mHttpTask = new HttpTask(context);
		// a cancelled earlier task answers later and must not clear this one
		final HttpTask task = mHttpTask;
		mHttpTask.doGet(new HttpListener() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "onResponse=" + response);

				OrderInfo info = OrderInfo.parseJson(response);
                if (info != null) {
                    info.setParams(params);
                }
				listener.onGotOrderInfo(info);
				if (mHttpTask == task) {
					mHttpTask = null;
				}
			}

			@Override
			public void onCancelled() {
				listener.onGotOrderInfo(null);
				if (mHttpTask == task) {
					mHttpTask = null;
				}
			}

		}, url);
		
		Log.d(TAG, "doRequest completed, url="+url);

	}
	
	public boolean doCancel() {
		if (mHttpTask != null) {
			return mHttpTask.cancel(true);
		}
		return false;
	}
	
}
