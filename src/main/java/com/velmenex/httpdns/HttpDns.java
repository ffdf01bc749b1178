package com.velmenex.httpdns;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves host names through an HTTP DNS service, which answers a name's addresses separated by
 * ';'. Each answer is kept for reuse; no answer gives null, so the caller keeps the name.
 */
public class HttpDns {

	private static final String TAG = "HttpDns";
	private static final String DNS_HOST = "httpdns.example";
	private static final String DNS_URL = "http://" + DNS_HOST + "/d?dn=";

	private static HttpDns mInstance = new HttpDns();

	private ConcurrentHashMap<String, String[]> mCache = new ConcurrentHashMap<String, String[]>();

	public static HttpDns getInstance() {
		return mInstance;
	}

	/**
	 * The service's own host is never looked up through the service.
	 */
	public boolean isAllowed(String host) {
		return !TextUtils.isEmpty(host) && !DNS_HOST.equalsIgnoreCase(host);
	}

	public String[] query(String host) {
		String[] ips = mCache.get(host);
		if (ips != null) {
			return ips;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(DNS_URL + URLEncoder.encode(host, "UTF-8")).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			reader.close();
			ArrayList<String> list = new ArrayList<String>();
			if (line != null) {
				for (String ip : line.split(";")) {
					if (!ip.trim().isEmpty()) {
						list.add(ip.trim());
					}
				}
			}
			if (list.isEmpty()) {
				return null;
			}
			ips = list.toArray(new String[list.size()]);
			mCache.put(host, ips);
			Log.i(TAG, host + " -> " + TextUtils.join(";", ips));
			return ips;
		} catch (IOException e) {
			Log.w(TAG, "query " + host + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
