package com.velmenex.sdk;

public class AccountInfo {

	public String mId;
	public String mName;
	public String mPassword;
}
