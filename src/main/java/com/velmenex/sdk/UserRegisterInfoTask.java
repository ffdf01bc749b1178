/*
 * Sends a "register" request as a POST form and turns the reply into a UserRegisterInfo for the
 * listener. A new doRequest cancels any request still in flight on this instance. The email and
 * password are stored in fields that the response handler and the getters read. The listener
 * receives null when there is no response or when the request is cancelled.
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

public class UserRegisterInfoTask {
    private final static String TAG = "UserRegisterTask";

    private HttpTask mHttpTask;
    private String mEmail;
    private String mPassword;

    public static UserRegisterInfoTask newInstance() {
        return new UserRegisterInfoTask();
    }

    public void doRequest(Context context, String baseUrl, String deviceid, String appid, String appkey, final String email, final String password, final UserRegisterInfoListener listener) {

        Map<String, String> params = new HashMap<>();
        params.put("action", "register");
        params.put("deviceid", deviceid);
        params.put("appkey", appkey);
        params.put("appid", appid);
        params.put("email", email);
        params.put("password", password);
        // Sent as a form body, so the password stays out of the URL.
        ArrayList<Pair<String, String>> form = HttpUtils.formPairs(params);

        // Keeps only the newest registration request active.
        if (mHttpTask != null) {
            mHttpTask.cancel(true);
        }

        // Stored before the request starts, so getEmail and getPassword return the values of the
        // latest call.
        mEmail = email;
        mPassword = password;
        mHttpTask = new HttpTask(context);
        // a cancelled earlier task answers later and must not clear this one
        final HttpTask task = mHttpTask;
        mHttpTask.doPost(new HttpListener() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse=" + response);
                if (response == null) {
                    listener.onGotUserRegisterInfo(null);
                } else {
                    UserRegisterInfo userRegisterInfo = UserRegisterInfo.parseJson(response);
                    if (userRegisterInfo != null) {
                        // Reads the fields when the response arrives, not the call's arguments, so
                        // the result holds whatever the most recent doRequest stored.
                        userRegisterInfo.mEmail = mEmail;
                        userRegisterInfo.mPassword = mPassword;
                    }
                    // Passed on even when it is null, which happens for unparsable JSON or a
                    // missing iRet.
                    listener.onGotUserRegisterInfo(userRegisterInfo);
                }
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }

            @Override
            public void onCancelled() {
                // Cancellation reaches the listener as null, the same as a missing response.
                listener.onGotUserRegisterInfo(null);
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }
        }, form, baseUrl);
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

    String getEmail() {
        return mEmail;
    }

    String getPassword() {
        return mPassword;
    }
}
