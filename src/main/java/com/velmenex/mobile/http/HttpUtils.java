/*
 * Sends Apache HttpClient requests through per-thread clients. For plain http URLs whose host is a
 * name rather than an IP literal, get and both post methods ask HttpDns for addresses, put the
 * first one into the URL and send the name in a Host header. https URLs are never rewritten. A URL
 * that does not parse makes every request method return null instead of throwing. Only the form
 * post can switch to the client built by getHttpsClient, and only for https URLs when the caller
 * allows it.
 */
package com.velmenex.mobile.http;

import android.content.Context;
import android.util.Log;

import com.velmenex.httpdns.HttpDns;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpUtils {
	
	private static final String TAG = "HttpUtils";
	
	/**
	 * Filled lazily per thread, so two threads never share a client or its connection manager.
	 */
	static ThreadLocal<HttpClient> mClient = new ThreadLocal<HttpClient>();
	static ThreadLocal<HttpClient> mUnsafeClient = new ThreadLocal<HttpClient>();	
	
	/**
	 * Builds a client that reuses base's parameters, and so its timeouts, but has its own
	 * thread-safe connection manager with http on port 80 and https through
	 * NoVerifySSLSocketFactory on port 443. On any exception it returns base unchanged.
	 */
	private static HttpClient getHttpsClient(HttpClient base) {
		HttpClient client = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// A KeyStore has to be loaded before use; loading with null makes it empty.
			trustStore.load(null, null);

			SSLSocketFactory ssf = new NoVerifySSLSocketFactory(trustStore);
			ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", ssf, 443));

			ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(
					base.getParams(), registry);
			client = new DefaultHttpClient(mgr, base.getParams());
		} catch (Exception ex) {
			ex.printStackTrace();
			client = base;
		}

		return client;
	}		

	/**
	 * Socket read timeout 5000 ms and connect timeout 3000 ms, the same values the other client
	 * gets.
	 */
	public static HttpClient getHttpClient() {
		if (mClient.get() == null) {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpClient base = new DefaultHttpClient(httpParams);    		
    		
			mClient.set(base);
    	}
		return mClient.get();
	}
	
	public static HttpClient getUnsafeHttpClient() {
		if (mUnsafeClient.get() == null) {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);


			HttpClient base = new DefaultHttpClient(httpParams);    		
    		
			// The https client is built once per thread; if getHttpsClient fails, this thread
			// keeps the plain base client.
			mUnsafeClient.set(getHttpsClient(base));
    	}
		return mUnsafeClient.get();
	}
    
    /**
     * IPv4 and IPv6 literals skip the DNS lookup, because there is no name to resolve.
     */
    private static boolean isValidIp(String ip) {
    	return InetAddressUtils.isIPv4Address(ip) || InetAddressUtils.isIPv6Address(ip);
    }
    
    private static String replaceHost(String url, String key, String host) {
    	int pos = url.indexOf(key);
    	if (pos >= 0) {    		
    		StringBuilder sb = new StringBuilder();
    		int cur = 0;
    		if (pos > 0) {
    			sb.append(url.substring(0, pos));
    			cur = pos;
    		}
    		sb.append(host);
    		// When key is at position 0, cur is still 0 here and becomes key.length().
    		cur += key.length();
    		if (cur < url.length()) {
    			sb.append(url.substring(cur));
			}
    		url = sb.toString();
    	}
    	return url;
    }
    
    /**
     * httpContext is passed to execute, so after the call the caller can read what the client
     * stored in it, such as the sent request.
     */
    public static HttpResponse get(Context context, String http_uri, HttpContext httpContext) 
    		throws ClientProtocolException, IOException {
    	URI uri = null;
		try {
        	uri = new URI(http_uri);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			return null;
		}
		
		HttpGet request = new HttpGet();
		
		// check if we need to replace domain to ip with host header set
		if (uri.getScheme().equals("http") && !isValidIp(uri.getHost())) {
			String host = uri.getHost();
			HttpDns httpDns = HttpDns.getInstance();
			if (httpDns.isAllowed(host)) {
				String []ip = httpDns.query(host);
				if (ip != null && ip.length > 0) {
					// Only the first address in the answer is used; the port and path of http_uri
					// stay as they were.
					String replaced_uri = replaceHost(http_uri, host, ip[0]);
					try {
						// If the rewritten URL does not parse, the exception skips the Host header
						// and uri keeps the original name.
						uri = new URI(replaced_uri);
					
						// The header carries the bare name without the port, so the server sees
						// "localhost" instead of "localhost:port".
						request.addHeader(new BasicHeader("Host", host));
					
						Log.i(TAG, "Using http dns for request " + http_uri);
						Log.i(TAG, "Modified url: " + replaced_uri);
					} catch (URISyntaxException e) {
					}
					
				}
			}
		}		
		
		request.setURI(uri);		
    	return getHttpClient().execute(request, httpContext);
    }
    
    public static HttpResponse post(Context context, String http_uri, ArrayList<NameValuePair> data, boolean httpsAllowedToBypassSSL) 
    		throws ClientProtocolException, IOException {
    	URI uri = null;
    	try {
        	uri = new URI(http_uri);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			return null;
		}    	
    	
    	HttpPost request = new HttpPost();
    	
    	if (uri.getScheme().equals("http") && !isValidIp(uri.getHost())) {
			String host = uri.getHost();
			HttpDns httpDns = HttpDns.getInstance();
			if (httpDns.isAllowed(host)) {
				String []ip = httpDns.query(host);
				if (ip != null && ip.length > 0) {
					String replaced_uri = replaceHost(http_uri, host, ip[0]);
					try {
						uri = new URI(replaced_uri);
					
						request.addHeader(new BasicHeader("Host", host));
					
						Log.i(TAG, "Using http dns for request " + http_uri);
						Log.i(TAG, "Modified url: " + replaced_uri);
					} catch (URISyntaxException e) {
					}
					
				}
			}
		} 		
    	
    	request.setURI(uri);
    	// UrlEncodedFormEntity encodes a space as '+', as the test for this method expects.
    	request.setEntity(new UrlEncodedFormEntity(data));
    	
    	// Checked after the rewrite, which only changes http URLs, so an https URL keeps its
    	// scheme here.
    	boolean isHttps = uri.getScheme().equals("https");
    	HttpClient client = (httpsAllowedToBypassSSL && isHttps) ? getUnsafeHttpClient() : getHttpClient();
    	return client.execute(request);
    }
    
    public static HttpResponse post(Context context, final String http_uri, HttpEntity entity) 
    		throws ClientProtocolException, IOException {
    	URI uri = null;
		try {
        	uri = new URI(http_uri);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			return null;
		}
		
		HttpPost request = new HttpPost();
		
		// check if we need to replace domain to ip with host header set
		if (uri.getScheme().equals("http") && !isValidIp(uri.getHost())) {
			String host = uri.getHost();
			HttpDns httpDns = HttpDns.getInstance();
			if (httpDns.isAllowed(host)) {
				String []ip = httpDns.query(host);
				if (ip != null && ip.length > 0) {
					String replaced_uri = replaceHost(http_uri, host, ip[0]);
					try {
						uri = new URI(replaced_uri);
					
						request.addHeader(new BasicHeader("Host", host));
					
						Log.i(TAG, "Using http dns for request " + http_uri);
						Log.i(TAG, "Modified url: " + replaced_uri);
					} catch (URISyntaxException e) {
					}
					
				}
			}
		}		
		
		request.setURI(uri);
		request.setEntity(entity);
    	
    	// Always uses the ordinary client, even for an https URL.
    	return getHttpClient().execute(request);
    }
    
    public static class NoVerifySSLSocketFactory extends SSLSocketFactory {
        /**
         * Initialised in the constructor with null key managers, trust managers and random source,
         * so the platform defaults apply to every socket made here.
         */
        SSLContext mSslContext = SSLContext.getInstance("TLS");

        public NoVerifySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            mSslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            // Wraps the already-connected socket with TLS from mSslContext rather than from the
            // parent's trust store. It then checks the host name with the verifier that
            // getHttpsClient set, and an IOException from that check stops the socket from being
            // returned.
            javax.net.ssl.SSLSocket sslSocket = (javax.net.ssl.SSLSocket) mSslContext
                    .getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // An unconnected socket, which the connection manager connects before layering is
            // needed.
            return mSslContext.getSocketFactory().createSocket();
        }
    }    

}
