/*
 * Sends one HTTP GET or POST off the main thread through HttpUtils on the Apache client and hands
 * the response text to an HttpListener. A doGet or doPost overload stores an entity, a
 * NameValuePair list or an HttpContext in fields and calls execute, so an instance runs one
 * request. doInBackground checks the network, calls executeHttp and reads the entity through
 * convertStreamToString, with up to three attempts. The listener then gets onResponse, or
 * onCancelled, once.
 */
package com.velmenex.mobile.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.HttpContext;

public class HttpTask extends AsyncTask<String, Void, String>{
	private static final String TAG = "HttpTask";
	private static final int MAX_RETRY_TIME = 3;
	private Context mContext;
	private boolean mIsHttpPost;
	private boolean mUnsafe = false;
	private HttpEntity mHttpEntity;
	private ArrayList<NameValuePair> mKeyValueArray;
	/**
	 * Set only by the doGet overload taking it; otherwise GET passes null to HttpUtils.get.
	 */
	private HttpContext mHttpContext;
	private HttpListener mListener;
	private int mRetryCount;
	private int mStatusCode;
	
	public HttpTask(Context context) {
		mContext = context;
		mStatusCode = 0;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	public void doPost(HttpListener listener,  ArrayList<NameValuePair> keyValueArray, String request) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = keyValueArray;
		mRetryCount = 0;
		execute(request);
	}
	
	public void doPost(HttpListener listener, ArrayList<NameValuePair> keyValueArray, String request, boolean unsafe) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = keyValueArray;
		mRetryCount = 0;
		mUnsafe = unsafe;
		execute(request);
	} 
	
	public void doPost(HttpListener listener,  HttpEntity httpEntity, String request) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = null;
		mHttpEntity = httpEntity;
		mRetryCount = 0;
		execute(request);
	}
	
	public void doPost(HttpListener listener, HttpEntity httpEntity, String request, boolean unsafe) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = null;
		mHttpEntity = httpEntity;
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
	
	public void doGet(HttpListener listener, String request, HttpContext httpContext) {
		mListener = listener;
		mHttpContext = httpContext;
		mIsHttpPost = false;
		mRetryCount = 0;
		execute(request);
	} 
	
	/**
	 * Gives true when there is no context, or when the network query throws SecurityException, so
	 * the request is still sent; no active or connecting network, or another exception, gives
	 * false.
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
		// A pass that throws, gets no response, or finds no entity or stream leaves result null
		// and leads to another try; any read text ends the loop, whatever the status.
		while (result == null && mRetryCount < MAX_RETRY_TIME) {
			if (isCancelled()) {
				break;
			}
			try {
				String request = params[0];
				Log.d(TAG, this.toString()+"||mRetryCount="+mRetryCount);
				Log.d(TAG, this.toString()+"||request="+request);
				// Raising the count to the maximum makes the increment after the catch end the
				// loop at once.
				if (!isOnline()) {
					mRetryCount = MAX_RETRY_TIME;
					throw(new IOException("Network isn't available."));
				}
				HttpResponse httpResp = executeHttp(mContext, request);
				if (httpResp != null && !isCancelled()) {
					int st = httpResp.getStatusLine().getStatusCode();
					Log.d(TAG, this.toString()+"||st="+st);
					mStatusCode = st;
					HttpEntity httpEntity = httpResp.getEntity();
					if (httpEntity != null) {
						InputStream is = httpEntity.getContent();
						if (is != null) {
							result = convertStreamToString(is);
						}
					}
				} else if (httpResp != null && httpResp.getEntity() != null) {
					// cancelled meanwhile: the unread entity is consumed, which frees its connection
					httpResp.getEntity().consumeContent();
				}
			} catch (SSLHandshakeException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG, this.toString()+"||response="+result);
			mRetryCount++;
		}
		return result;
	}
	
	/**
	 * Runs on the main thread in place of onPostExecute after cancel; clearing the listener lets
	 * it be notified at most once.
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
	 * Chooses the call: POST of the entity if set, else POST of the key-value list, else GET with
	 * mHttpContext. A RuntimeException, SecurityException included, is printed and turned into a
	 * null response, which counts as a failed attempt.
	 */
	private HttpResponse executeHttp(Context context, String request) throws SSLHandshakeException, ClientProtocolException, IOException  {
		HttpResponse httpResp = null;
		try {
			if (mIsHttpPost) {
				if (mHttpEntity != null) 
					httpResp = HttpUtils.post(context, request, mHttpEntity);
				else
					httpResp = HttpUtils.post(context, request,  mKeyValueArray, mUnsafe);
			}
			else {
				httpResp = HttpUtils.get(context, request, mHttpContext);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} 

		return httpResp;
	}
	
	/**
	 * Joins the lines that readLine returns, which drops line breaks: a body of two lines "a" and
	 * "b" becomes "ab". Bytes are decoded with the platform's default charset. A read error stops
	 * early and returns the text read so far, and the stream is closed either way.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * 0 until a response is read; afterwards the status of the last response read.
	 */
	public int getStatusCode() {
		return mStatusCode;
	}
}
