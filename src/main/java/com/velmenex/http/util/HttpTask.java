/*
 * Sends one HTTP GET or POST off the main thread through HttpUtils and hands the response body
 * text to an HttpListener. Each doGet or doPost overload stores its settings in fields and then
 * calls execute, so an instance carries one request, since an AsyncTask runs only once.
 * doInBackground checks the network and makes up to three attempts through executeHttp. The
 * listener then gets onResponse, or onCancelled after cancel, and is cleared.
 */
package com.velmenex.http.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpTask extends AsyncTask<String, Void, String>{
	private static final String TAG = "HttpTask";
	/**
	 * Attempts per execution; being offline ends the loop after the first pass.
	 */
	private static final int MAX_RETRY_TIME = 3;
	private Context mContext;
	private boolean mIsHttpPost;
	private boolean mUnsafe = false;
	private RequestBody mHttpRequestBody;
	private ArrayList<Pair<String, String>> mKeyValueArray;
	private HttpListener mListener;
	private int mRetryCount;
	/**
	 * Stays 0 until a response is read, then holds the last status seen.
	 */
	private int mStatusCode;
	
	public HttpTask(Context context) {
		mContext = context;
		mStatusCode = 0;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	public void doPost(HttpListener listener,  ArrayList<Pair<String, String>> keyValueArray, String request) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = keyValueArray;
		mRetryCount = 0;
		execute(request);
	}
	
	public void doPost(HttpListener listener, ArrayList<Pair<String, String>> keyValueArray, String request, boolean unsafe) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = keyValueArray;
		mRetryCount = 0;
		mUnsafe = unsafe;
		execute(request);
	} 
	
	public void doPost(HttpListener listener,  RequestBody httpRequestBody, String request) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = null;
		mHttpRequestBody = httpRequestBody;
		mRetryCount = 0;
		execute(request);
	}
	
	public void doPost(HttpListener listener, RequestBody httpRequestBody, String request, boolean unsafe) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = null;
		mHttpRequestBody = httpRequestBody;
		mRetryCount = 0;
		mUnsafe = unsafe;
		execute(request);
	}  
	
	public void doGet(HttpListener listener, String request) {
		mListener = listener;
		mIsHttpPost = false;
		mRetryCount = 0;
		execute(request);
	} 
	
	/**
	 * Gives true when there is no context, or when reading the active network throws
	 * SecurityException, so the request is still tried; a missing or unconnected network, or any
	 * other exception, gives false.
	 */
	public boolean isOnline() {
		boolean hasConnection = true;
		if (mContext != null) {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo == null
						|| !netInfo.isConnectedOrConnecting()) {
					hasConnection = false;
				}
			}
			catch(SecurityException e) {
			}
			catch(Exception e) {
				e.printStackTrace();
				hasConnection = false;
			}
		}
		return hasConnection;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		// Only an exception or a null response leads to another pass; any read body ends the loop,
		// whatever its status code. Example: two IOExceptions, then a body read on the third pass,
		// return that body; three failures return null.
		while (result == null && mRetryCount < MAX_RETRY_TIME) {
			if (isCancelled()) {
				break;
			}
			try {
				String request = params[0];
				Log.d(TAG, this.toString()+"||mRetryCount="+mRetryCount);
				Log.d(TAG, this.toString()+"||request="+request);
				// The count is set to the maximum so that, after the catch and the increment
				// below, no further attempt is made.
				if (!isOnline()) {
					mRetryCount = MAX_RETRY_TIME;
					throw(new IOException("Network isn't available."));
				}
				Response httpResp = executeHttp(mContext, request);
				if (httpResp != null && !isCancelled()) {
					int st = httpResp.code();
					Log.d(TAG, this.toString()+"||st="+st);
					mStatusCode = st;
					result = httpResp.body().string();
				} else if (httpResp != null) {
					// cancelled meanwhile: the unread body is closed, which frees its connection
					httpResp.close();
				}
			} catch (SSLHandshakeException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only the length: a body may carry passwords, as the device's account list does.
			Log.d(TAG, this.toString()+"||response length="+(result == null ? -1 : result.length()));
			mRetryCount++;
		}
		return result;
	}
	
	/**
	 * AsyncTask calls this on the main thread instead of onPostExecute once the task is cancelled;
	 * nulling the listener keeps the notice to one call.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mListener != null) {
			Log.d(TAG, this.toString()+"||onCancelled");
			mListener.onCancelled();
			mListener = null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mListener != null && !isCancelled()) {
			Log.d(TAG, this.toString()+"||onResponse");
			mListener.onResponse(result);
			mListener = null;
		}
	}

	/**
	 * Picks the call: POST of the set body, POST of the key-value list as a form, or GET. A
	 * RuntimeException, SecurityException included, is swallowed and yields null, which
	 * doInBackground counts as a failed attempt.
	 */
	private Response executeHttp(Context context, String request) throws SSLHandshakeException, IOException  {
		Response httpResp = null;
		try {
			if (mIsHttpPost) {
				if (mHttpRequestBody != null) 
					httpResp = HttpUtils.post(context, request, mHttpRequestBody);
				else
					httpResp = HttpUtils.postForm(context, request,  mKeyValueArray, mUnsafe);
			}
			else {
				httpResp = HttpUtils.get(context, request);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} 

		return httpResp;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
}
