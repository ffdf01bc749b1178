/*
 * Holds the server's reply to a forgot-password request: the numeric iRet status and the sMsg
 * text.
 */
package com.velmenex.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordInfo {
    public int mStatus;
    public String mMessage;

    public ResetPasswordInfo() {
        // -1 marks a status that no reply has set.
        mStatus = -1;
        mMessage = "";
    }

    /**
     * Returns null when the input is empty or not JSON, or when iRet is missing. If sMsg alone is
     * missing, the exception is caught after the status is stored, so the result keeps that status
     * and mMessage stays "".
     */
    public static ResetPasswordInfo parseJson(String json) {
        ResetPasswordInfo result = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                int statusValue = jsonObject.getInt("iRet");
                result = new ResetPasswordInfo();
                result.mStatus = statusValue;

                result.mMessage = jsonObject.getString("sMsg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
