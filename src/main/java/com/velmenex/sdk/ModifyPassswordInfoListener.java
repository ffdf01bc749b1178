/*
 * Callback that hands a ModifyPasswordInfo object to onGotModifyPasswordInfo.
 */
package com.velmenex.sdk;

public interface ModifyPassswordInfoListener {

	public void onGotModifyPasswordInfo(ModifyPasswordInfo info);
}
