package com.velmenex.mobile.http;

/**
 * Receives the body of a finished HttpTask, or null when every attempt failed.
 */
public interface HttpListener {
	public void onResponse(String response);

	public void onCancelled();
}
