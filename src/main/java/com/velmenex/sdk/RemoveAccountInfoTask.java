/*
 * Sends a "delete_accounts" GET request with the device, app and email parameters in the query
 * string. The reply is turned into a RemoveAccountInfo for the listener. Only one request is in
 * flight per instance: starting a new one cancels the previous HttpTask. The listener is called
 * with null when there is no response or the task is cancelled, and with the parsed result
 * otherwise.
 */
package com.velmenex.sdk;

import android.content.Context;
import android.util.Log;

import com.velmenex.http.util.HttpListener;
import com.velmenex.http.util.HttpTask;
import com.velmenex.http.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class RemoveAccountInfoTask {
    private final static String TAG = "RemoveAccountTask";

    private HttpTask mHttpTask;
    private String mEmail;

    public static RemoveAccountInfoTask newInstance() {
        return new RemoveAccountInfoTask();
    }

    public void doRequest(Context context, String baseUrl, String deviceid, String appid, String appkey, final String email, final RemoveAccountInfoListener listener) {

        Map<String, String> params = new HashMap<>();
        params.put("action", "delete_accounts");
        params.put("deviceid", deviceid);
        params.put("appkey", appkey);
        params.put("appid", appid);
        params.put("email", email);
        // Every parameter goes into the URL through HttpUtils.formatURL, which is also why the
        // full URL is logged below.
        String fullUrl = HttpUtils.formatURL(baseUrl, params);

        // Cancelling first keeps the mHttpTask field pointing at the newest request only.
        if (mHttpTask != null) {
            mHttpTask.cancel(true);
        }

        // Recorded for getEmail, so callers can tell which account the latest request was for.
        mEmail = email;
        mHttpTask = new HttpTask(context);
        // a cancelled earlier task answers later and must not clear this one
        final HttpTask task = mHttpTask;
        mHttpTask.doGet(new HttpListener() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse=" + response);
                if (response == null) {
                    listener.onGotRemoveAccountInfo(null);
                } else {
                    // parseJson may still return null for malformed JSON. The listener gets that
                    // null without any change.
                    RemoveAccountInfo removeAccountInfo = RemoveAccountInfo.parseJson(response);
                    if (removeAccountInfo != null) {
                        // The email comes from the captured doRequest argument, because the server
                        // reply is not parsed for it.
                        removeAccountInfo.mName = email;
                    }
                    listener.onGotRemoveAccountInfo(removeAccountInfo);
                }
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }

            @Override
            public void onCancelled() {
                // The listener cannot tell cancellation apart from a missing response, since both
                // deliver null.
                listener.onGotRemoveAccountInfo(null);
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }
        }, fullUrl);
        Log.d(TAG, "doRequest completed, url=" + fullUrl);
    }

    /**
     * Returns false when nothing is in flight. Otherwise it returns HttpTask.cancel's own result.
     */
    public boolean doCancel() {
        if (mHttpTask != null) {
            return mHttpTask.cancel(true);
        }
        return false;
    }

    String getEmail() {
        return mEmail;
    }
}
