/*
 * Receives AccountListTask's result, or null on cancellation or parse failure.
 */
package com.velmenex.sdk;

public interface AccountListListener {

	public void onGotAccountList(AccountListInfo result);
	
}
