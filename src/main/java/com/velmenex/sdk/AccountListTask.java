/*
 * Requests the account list for a device and app with action get_accounts, parses the reply
 * through AccountListInfo and passes the result to an AccountListListener. One HttpTask is kept in
 * the field: each doRequest cancels the previous one, either callback clears the field, and after
 * that doCancel returns false.
 */
package com.velmenex.sdk;

import android.content.Context;
import android.util.Log;

import com.velmenex.http.util.HttpListener;
import com.velmenex.http.util.HttpTask;
import com.velmenex.http.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class AccountListTask {

	private static final String TAG = "AccountListTask";

	private HttpTask mHttpTask;

	public static AccountListTask newInstance() {

		return new AccountListTask();
	}

	public void doRequest(Context context, String baseURL, String deviceId,
			String appId, String appKey, final AccountListListener listener) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "get_accounts");
		params.put("deviceid", deviceId);
		params.put("appkey", appKey);
		params.put("appid", appId);

		// HttpUtils.formatURL builds the query, and because params is a HashMap the order of the
		// parameters is not fixed.
		final String url = HttpUtils.formatURL(baseURL, params);

		if (mHttpTask != null) {
			mHttpTask.cancel(true);
		}

		mHttpTask = new HttpTask(context);
		// a cancelled earlier task answers later and must not clear this one
		final HttpTask task = mHttpTask;

		mHttpTask.doGet(new HttpListener() {

			@Override
			public void onResponse(String response) {
				// the response carries the accounts' passwords, so it is not logged
				Log.d(TAG, "onResponse");

				// Response
				// {"iRet":0,"detail":[{"email":...,"account_id":...,"password":...}]}
				// or
				// {"iRet":1}

				if (response == null) {
					// A null response is reported as null without calling parseJson, which also
					// returns null for empty text.
					listener.onGotAccountList(null);
				} else {
					AccountListInfo accountsInfo = AccountListInfo
							.parseJson(response);
					listener.onGotAccountList(accountsInfo);
				}

				if (mHttpTask == task) {
					mHttpTask = null;
				}
			}

			@Override
			public void onCancelled() {
				listener.onGotAccountList(null);
				if (mHttpTask == task) {
					mHttpTask = null;
				}
			}

		}, url);

		Log.d(TAG, "doRequest completed, url=" + url);
	}

	public boolean doCancel() {
		if (mHttpTask != null) {
			return mHttpTask.cancel(true);
		}
		return false;
	}
}
