package com.velmenex.mobile.util;

import android.content.Context;
import android.util.Log;

import com.velmenex.http.util.HttpListener;
import com.velmenex.http.util.HttpTask;
import com.velmenex.http.util.HttpUtils_2;

import java.util.Map;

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
		final String url = HttpUtils_2.formatURL(baseURL + "?", params);

		mHttpTask = new HttpTask(context);
		mHttpTask.doGet(new HttpListener() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "onResponse=" + response);

				OrderInfo info = OrderInfo.parseJson(response);
                if (info != null) {
                    info.setParams(params);
                }
				listener.onGotOrderInfo(info);
				mHttpTask = null;
			}

			@Override
			public void onCancelled() {
				listener.onGotOrderInfo(null);
				mHttpTask = null;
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
