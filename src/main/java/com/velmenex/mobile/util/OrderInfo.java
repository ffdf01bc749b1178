/*
 * Holds the order server's answer to an order. parseJson builds it from the answer's JSON, and the
 * caller attaches the parameters that were sent with setParams.
 */
package com.velmenex.mobile.util;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game order server's answer: {"iRet":0,"sMsg":...,"detail":{"sign":...}}, with the
 * parameters that the order was sent with.
 */
public class OrderInfo {
	public int mStatus;
	public String mMessage;
	public String mSign;
	private Map<String, String> mParams;

	public OrderInfo() {
		// -1 marks an order that was never filled from an answer.
		mStatus = -1;
		mMessage = "";
		mSign = "";
	}

	public static OrderInfo parseJson(String json) {
		OrderInfo result = null;
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject jsonObject = new JSONObject(json);
				// A missing or non-numeric iRet throws, so parseJson returns null.
				int statusValue = jsonObject.getInt("iRet");
				OrderInfo info = new OrderInfo();
				info.mStatus = statusValue;
				info.mMessage = jsonObject.optString("sMsg");
				// Only a successful answer (0) must carry detail.sign; otherwise a missing detail
				// or sign makes the whole parse return null. Any other status keeps mSign as "".
				if (statusValue == 0) {
					info.mSign = jsonObject.getJSONObject("detail").getString("sign");
				}
				result = info;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setParams(Map<String, String> params) {
		mParams = params;
	}

	public Map<String, String> getParams() {
		return mParams;
	}

	public String getSign() {
		return mSign;
	}
}
