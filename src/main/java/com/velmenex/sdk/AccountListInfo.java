/*
 * Turns the account-list JSON into AccountInfo entries, with email as mName, account_id as mId and
 * password as mPassword. Empty input, a nonzero iRet or any JSON error gives null, while iRet 0
 * with an empty detail array gives an empty list.
 */
package com.velmenex.sdk;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountListInfo {

	public ArrayList<AccountInfo> mAccounts = new ArrayList<AccountInfo>();

	public static AccountListInfo parseJson(String jsonString) {

		AccountListInfo result = null;

		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject jsonObj = new JSONObject(jsonString);

				int status = jsonObj.getInt("iRet");

				if (status == 0) {
					JSONArray detailObj = jsonObj.getJSONArray("detail");
					
					result = new AccountListInfo();
					
					for (int i = 0; i < detailObj.length(); i++) {
						JSONObject accObj = detailObj.getJSONObject(i);

						// getString throws on a missing key, so one incomplete entry discards the
						// whole list.
						String email = accObj.getString("email");
						String userId = accObj.getString("account_id");
						String password = accObj.getString("password");
						
						AccountInfo account = new AccountInfo(); 
						account.mId = userId;
						account.mName = email;
						account.mPassword = password;
						
						result.mAccounts.add(account);
					}
					
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// a part of the list is no list: the caller keeps the one it had
				result = null;
			}
		}

		return result;
	}

}
