package com.velmenex.sdk;

public class AccountInfo {

	public String mId;
	public String mName;
	public String mPassword;

	// the account field's suggestions filter on this
	@Override
	public String toString() {
		return mName;
	}
}
