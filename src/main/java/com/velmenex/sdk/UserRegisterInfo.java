/*
 * Holds the reply to a registration request: the iRet status and sMsg text, plus the email and
 * password that UserRegisterInfoTask fills in.
 */
package com.velmenex.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterInfo {
    public int mStatus;
    public String mMessage;
    public String mEmail;
    public String mPassword;

    public UserRegisterInfo() {
        // -1 marks a status that no reply has set.
        mStatus = -1;
        mMessage = "";
        mEmail = "";
        mPassword = "";
    }

    /**
     * Returns null for empty or non-JSON input, or when iRet is missing. A missing sMsg leaves a
     * result with the status set and mMessage as "".
     */
    public static UserRegisterInfo parseJson(String json) {
        UserRegisterInfo result = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                int statusValue = jsonObject.getInt("iRet");
                result = new UserRegisterInfo();
                result.mStatus = statusValue;

                result.mMessage = jsonObject.getString("sMsg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
