/*
 * Holds the server's reply to a delete-account request: the iRet status, the sMsg text and the
 * account email, which RemoveAccountInfoTask fills in.
 */
package com.velmenex.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAccountInfo {
    public int mStatus;
    public String mMessage;
    public String mName;

    public RemoveAccountInfo() {
        // -1 marks a status that no reply has set.
        mStatus = -1;
        mMessage = "";
        mName = "";
    }

    /**
     * Returns null when the input is empty or not JSON, or when iRet is missing. If iRet is
     * present but sMsg is missing, the caught exception leaves a non-null result with mMessage
     * still "". mName is never read from the JSON.
     */
    public static RemoveAccountInfo parseJson(String json) {
        RemoveAccountInfo result = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                int statusValue = jsonObject.getInt("iRet");
                result = new RemoveAccountInfo();
                result.mStatus = statusValue;
                result.mMessage = jsonObject.getString("sMsg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
