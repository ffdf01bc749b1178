/*
 * Carries the three fields that parseJson reads out of the order answer, each "" when absent.
 */
package com.velmenex.mobile.aibei;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * iAppPay's answer to an order, as PayTokenInfoTask rebuilds it:
 * {"code":...,"errmsg":...,"transdata":{"transid":...}}.
 */
public class PayTokenInfo {
    public String mCode = "";
    public String mErrMsg = "";
    public String mTransId = "";

    /**
     * Null for an empty or unreadable answer.
     */
    public static PayTokenInfo parseJson(String json) {
        PayTokenInfo result = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                // An empty object {} also gives null. Input that is not a JSON object throws and
                // gives null through the catch.
                if (jsonObject.length() > 0) {
                    result = new PayTokenInfo();
                    result.mCode = jsonObject.optString("code");
                    result.mErrMsg = jsonObject.optString("errmsg");
                    // Without transdata, mTransId stays "". Example:
                    // {"code":"0","transdata":{"transid":"T1"}} gives mCode "0", mErrMsg "" and
                    // mTransId "T1".
                    JSONObject transdata = jsonObject.optJSONObject("transdata");
                    if (transdata != null) {
                        result.mTransId = transdata.optString("transid");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getTransId() {
        return mTransId;
    }
}
