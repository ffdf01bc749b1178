/*
 * parses a password-change reply: iRet becomes mStatus and sMsg mMessage; empty text or a bad or
 * missing iRet gives null.
 */
package com.velmenex.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordInfo {
    public int mStatus = -1;
    public String mMessage = "";

    public static ModifyPasswordInfo parseJson(String json) {
        ModifyPasswordInfo info = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                int iRet = jsonObject.getInt("iRet");

                info = new ModifyPasswordInfo();
                info.mStatus = iRet;
                // if sMsg is missing, the exception comes after info was created, so the caller
                // still gets the status with an empty message.
                info.mMessage = jsonObject.getString("sMsg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return info;
    }
}
