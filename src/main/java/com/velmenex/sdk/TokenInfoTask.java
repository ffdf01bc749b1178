/*
 * Sends a "user_auth" login as a POST form and turns the reply into a TokenInfo for the listener.
 * The email and password from the call are copied into the result. A new doRequest cancels any
 * request still in flight on this instance. The listener receives null when there is no response
 * or when the request is cancelled.
 */
package com.velmenex.sdk;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.velmenex.http.util.HttpListener;
import com.velmenex.http.util.HttpTask;
import com.velmenex.http.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TokenInfoTask {
    private final static String TAG = "LoginTask";

    private HttpTask mHttpTask;

    public static TokenInfoTask newInstance() {
        return new TokenInfoTask();
    }

    public void doRequest(Context context, String baseUrl, String deviceid, String appid, String appkey, final String email, final String password, final TokenInfoListener listener) {

        Map<String, String> params = new HashMap<>();
        params.put("action", "user_auth");
        params.put("deviceid", deviceid);
        params.put("appkey", appkey);
        params.put("appid", appid);
        params.put("email", email);
        params.put("password", password);
        // Sent as a form body, so the password stays out of the URL.
        ArrayList<Pair<String, String>> form = HttpUtils.formPairs(params);

        // Keeps only the newest login request active.
        if (mHttpTask != null) {
            mHttpTask.cancel(true);
        }

        mHttpTask = new HttpTask(context);
        // a cancelled earlier task answers later and must not clear this one
        final HttpTask task = mHttpTask;
        mHttpTask.doPost(new HttpListener() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse=" + response);
                if (response == null) {
                    listener.onGotTokenInfo(null);
                } else {
                    // A null result means unparsable JSON or a missing iRet. It is passed on as it
                    // is.
                    TokenInfo userInfo = TokenInfo.parseJson(response);
                    if (userInfo != null) {
                        // These values come from the final arguments of this call, so each
                        // response carries the credentials that were sent with it.
                        userInfo.mName = email;
                        userInfo.mPassword = password;
                    }
                    listener.onGotTokenInfo(userInfo);
                }
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }

            @Override
            public void onCancelled() {
                // Cancellation is reported as null, the same as a missing response.
                listener.onGotTokenInfo(null);
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }
        }, form, baseUrl);
        // Unlike the GET tasks, the log holds no URL or parameters.
        Log.d(TAG, "doRequest completed");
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

}
