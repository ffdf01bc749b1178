/*
 * Sends a "forgot_password" GET request with the device, app and email parameters in the query
 * string. The reply is parsed into a ResetPasswordInfo for the listener. A new doRequest cancels
 * any request still in flight on this instance. The listener receives null for a missing response
 * or a cancellation.
 */
package com.velmenex.sdk;

import android.content.Context;
import android.util.Log;

import com.velmenex.http.util.HttpListener;
import com.velmenex.http.util.HttpTask;
import com.velmenex.http.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class ResetPasswordInfoTask {
    private final static String TAG = "ResetPasswordTask";

    private HttpTask mHttpTask;
    private String mEmail;

    public static ResetPasswordInfoTask newInstance() {
        return new ResetPasswordInfoTask();
    }

    public void doRequest(Context context, String baseUrl, String deviceid, String appid, String appkey, final String email, final ResetPassswordInfoListener listener) {

        Map<String, String> params = new HashMap<>();
        params.put("action", "forgot_password");
        params.put("deviceid", deviceid);
        params.put("appkey", appkey);
        params.put("appid", appid);
        params.put("email", email);
        // All parameters, including the email, end up in the URL that is logged after the request
        // starts.
        String fullUrl = HttpUtils.formatURL(baseUrl, params);

        // Cancelling first means only the latest request owns the mHttpTask field.
        if (mHttpTask != null) {
            mHttpTask.cancel(true);
        }

        // Kept for getEmail. Unlike the delete task, the email is not copied into the parsed
        // result.
        mEmail = email;
        mHttpTask = new HttpTask(context);
        // a cancelled earlier task answers later and must not clear this one
        final HttpTask task = mHttpTask;
        mHttpTask.doGet(new HttpListener() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse=" + response);
                if (response == null) {
                    listener.onGotResetPasswordInfo(null);
                } else {
                    ResetPasswordInfo resetPasswordInfo = ResetPasswordInfo.parseJson(response);
                    listener.onGotResetPasswordInfo(resetPasswordInfo);
                }
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }

            @Override
            public void onCancelled() {
                // Cancellation and a missing response both reach the listener as null.
                listener.onGotResetPasswordInfo(null);
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }
        }, fullUrl);
        Log.d(TAG, "doRequest completed, url=" + fullUrl);
    }

    /**
     * Returns false when no request is pending. Otherwise it returns HttpTask.cancel's own result.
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
