/*
 * Posts a payload to a URL through HttpTask and reports the reply to a PayTokenInfoListener as a
 * PayTokenInfo. The reply is read as URL-encoded key=value pairs joined by '&'. parseResult keeps
 * code, errmsg and transdata in a JSON object, whose text PayTokenInfo.parseJson then reads. At
 * most one HttpTask is tracked: doRequest cancels the previous one, and a failed or cancelled
 * request gives the listener null.
 */
package com.velmenex.mobile.aibei;

import android.content.Context;
import android.util.Log;

import com.velmenex.http.util.HttpListener;
import com.velmenex.http.util.HttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTokenInfoTask {
    private static final String TAG = "PayTokenInfoTask";
    /**
     * The request in flight; set by doRequest and cleared by that same request's callback.
     */
    private HttpTask mHttpTask;

    public static PayTokenInfoTask newInstance() {
        return new PayTokenInfoTask();
    }

    private JSONObject parseResult(String result) {
        Map<String,String> map = new HashMap<String,String>();
        // Splitting comes before decoding, so an encoded '&' or '=' inside a value stays in it.
        // Example: "code=0&errmsg=ok" gives {"code":"0","errmsg":"ok"}, with values kept as
        // strings; a repeated key keeps its last value.
        String[] resultParams = result.split("&");
        for (String resultParam : resultParams) {
            String[] pair = resultParam.split("=");
            // A part that doesn't split into exactly two pieces is skipped, such as "a=b=c", or
            // "a=", since split drops the trailing empty piece.
            if (pair != null && pair.length == 2) {
                String key= pair[0].trim();
                String value = pair[1].trim();
                try {
                    key = URLDecoder.decode(key, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                map.put(key, value);
            }
        }
        JSONObject jsRet = new JSONObject();
        if (map.containsKey("code")) {
            try {
                jsRet.put("code", map.get("code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (map.containsKey("errmsg")) {
            try {
                jsRet.put("errmsg", map.get("errmsg"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (map.containsKey("transdata")) {
            try {
                // transdata must be JSON object text; if it doesn't parse, the key is left out of
                // the result.
                JSONObject jsTransdata = new JSONObject(map.get("transdata"));
                jsRet.put("transdata", jsTransdata);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsRet;
    }

    public void doRequest(Context context, String url, RequestBody httpPayload, final PayTokenInfoListener listener) {
        // If the earlier task is still running, it ends through onCancelled, so its caller's
        // listener receives null.
        if (mHttpTask != null ) {
            mHttpTask.cancel(true);
        }
        mHttpTask = new HttpTask(context);
        // a cancelled earlier task answers later and must not clear this one
        final HttpTask task = mHttpTask;

        mHttpTask.doPost(new HttpListener() {
            @Override
            public void onResponse(String result) {
                Log.d(TAG, "onResponse="+result);
                // the request failed after all retries
                if (result == null) {
                    listener.onGotPayTokenInfo(null);
                    if (mHttpTask == task) {
                        mHttpTask = null;
                    }
                    return;
                }
                String resultJson = parseResult(result).toString();
                PayTokenInfo payTokenInfo = PayTokenInfo.parseJson(resultJson);
                listener.onGotPayTokenInfo(payTokenInfo);
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }

            @Override
            public void onCancelled() {
                listener.onGotPayTokenInfo(null);
                if (mHttpTask == task) {
                    mHttpTask = null;
                }
            }
        }, httpPayload, url);
        Log.d(TAG, "doRequest completed, url="+url);
    }

    /**
     * Returns cancel's result, or false when no task is tracked; a successful cancel leads to
     * onGotPayTokenInfo(null) through onCancelled.
     */
    public boolean doCancel() {
        if (mHttpTask != null) {
            return mHttpTask.cancel(true);
        } else {
            return false;
        }
    }
}
