/*
 * Receives a completion status; the defined values are STATUS_NORMAL and STATUS_FORCE_CLOSE.
 */
package com.velmenex.sdk;

public interface InitCompleteListener {
	
	public final static int STATUS_NORMAL = 0;
	public final static int STATUS_FORCE_CLOSE = 1;
	
	public void onComplete(int status);

}
