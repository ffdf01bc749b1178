/*
 * sends a password-change request as a form POST and reports its outcome to a listener. doRequest
 * cancels any request still in flight, starts a new HttpTask and hands the listener parsed info or
 * null. the callbacks clear mHttpTask only if it still points to their own task, so doCancel and
 * later requests see the newest one.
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

public class ModifyPasswordInfoTask {
    private static final String TAG = "ModifyPasswordTask";

    /**
     * the request in flight, or null once it has answered or been cancelled.
     */
    private HttpTask mHttpTask = null;
    private String mEmail;

    public static ModifyPasswordInfoTask newInstance() {
        return new ModifyPasswordInfoTask();
    }

    public void doRequest(Context context, String accountURL, String deviceId, String appId, String appKey, String email, String oldPassword, String newPassword, String verifyCode, final ModifyPassswordInfoListener listener) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("action", "modify_password");
        paramMap.put("deviceid", deviceId);
        paramMap.put("appkey", appKey);
        paramMap.put("appid", appId);
        paramMap.put("email", email);
        paramMap.put("old_password", oldPassword);
        paramMap.put("password", newPassword);
        // the verify code travels under the key token.
        paramMap.put("token", verifyCode);

        // sent as a form body, so the passwords and token stay out of the url
        ArrayList<Pair<String, String>> form = HttpUtils.formPairs(paramMap);

        if (mHttpTask != null) {
            mHttpTask.cancel(true);
        }
        mEmail = email;
        mHttpTask = new HttpTask(context);
        // a cancelled earlier task answers later and must not clear this one
        final HttpTask task = mHttpTask;
        mHttpTask.doPost(new HttpListener() {
            @Override
            public void onResponse(String result) {
                Log.d(TAG, "onResponse=" + result);

                // a null reply, a cancellation and a reply parseJson cannot read all reach the
                // listener as null.
                if (result == null) {
                    listener.onGotModifyPasswordInfo(null);
                } else {
                    ModifyPasswordInfo info = ModifyPasswordInfo.parseJson(result);
                    listener.onGotModifyPasswordInfo(info);
                }

                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }

            @Override
            public void onCancelled() {
                listener.onGotModifyPasswordInfo(null);

                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }
        }, form, accountURL);

        Log.d(TAG, "doRequest completed");
    }

    /**
     * returns false when no request is in flight, including after the last one has already
     * answered.
     */
    public boolean doCancel() {
        if (mHttpTask != null) {
            return mHttpTask.cancel(true);
        }

        return false;
    }

    /**
     * the email of the latest doRequest, null before the first; it is kept after the task
     * finishes.
     */
    String getEmail() {
        return mEmail;
    }
}
