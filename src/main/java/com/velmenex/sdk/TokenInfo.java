/*
 * Holds the reply to a login request: the iRet status, the sMsg text and, on success, the account
 * id and token from "detail". TokenInfoTask adds the email and password it sent.
 */
package com.velmenex.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo {
    public int mStatus;
    public String mMessage;
    public String mId;
    public String mToken;
    public String mName;
    public String mPassword;

    public TokenInfo() {
        // -1 and empty strings mark a result whose fields no reply has set.
        mStatus = -1;
        mMessage = "";
        mId = "";
        mToken = "";
        mName = "";
        mPassword = "";
    }

    /**
     * Returns null for empty or non-JSON input, or when iRet is missing. The "detail" object is
     * read only when iRet is 0. If sMsg or detail is missing, the caught exception leaves a
     * non-null result whose status is set and whose id and token stay "".
     */
    public static TokenInfo parseJson(String json) {
        TokenInfo result = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                int statusValue = jsonObject.getInt("iRet");
                result = new TokenInfo();
                result.mStatus = statusValue;

                result.mMessage = jsonObject.getString("sMsg");

                // With a non-zero status, such as a wrong password, mId and mToken remain "".
                if (statusValue == 0) {
                    JSONObject detailJsonObj = jsonObject.getJSONObject("detail");
                    String idValue = detailJsonObj.getString("account_id");
                    String tokenValue = detailJsonObj.getString("token");
                    result.mId = idValue;
                    result.mToken = tokenValue;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
