/*
 * Starts in-app payments through the IAppPay SDK and reports each outcome to the game through
 * IAPWrapper.onPayResult on the GL thread. Settings are read once from the activity's manifest
 * meta-data in initPlatform. payForProduct takes a transid that already exists and opens checkout
 * for it. purchase builds a new order instead: with an order URL it posts the order, and
 * onGotOrderInfo then either signs locally or fetches a pay token for onGotPayTokenInfo; without
 * an order URL it signs the transaction data locally with the app key. The progress HUD and the
 * two task fields are shared between a request and its listener callback, which dismisses or
 * clears them.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.iapppay.interfaces.callback.IPayResultCallback;
import com.iapppay.sdk.main.IAppPay;
import com.velmenex.mobile.aibei.AibeiOrderInfoTask;
import com.velmenex.mobile.aibei.PayTokenInfo;
import com.velmenex.mobile.aibei.PayTokenInfoListener;
import com.velmenex.mobile.aibei.PayTokenInfoTask;
import com.velmenex.mobile.aibei.base.R;
import com.velmenex.sdk.ProgressHUD;
import com.velmenex.sdk.ProgressUtil;
import com.velmenex.mobile.util.OrderInfo;
import com.velmenex.mobile.util.OrderInfoListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPAibei implements InterfaceIAP 
    , PayTokenInfoListener
    , OrderInfoListener {
    /**
     * Static, so the activity and adapter from the most recent constructor are the ones every
     * callback and payResult use.
     */
    private static Activity mContext = null;
    private static IAPAibei mAdapter = null;
    private static String TAG = "IAPAibei";
    /**
     * Static guard, so initPlatform does its work only once for the loaded class, even across
     * several instances.
     */
    private static boolean mPlatformInited = false;
    
    private ProgressHUD mProgressHUD = null;
    private PayTokenInfoTask mPayTokenInfoTask = null;
    private AibeiOrderInfoTask mOrderInfoTask = null;
   	private IPayResultCallback mPayResultCallback = null;
	
	/**
	 * context must be an Activity or the cast throws ClassCastException; initialisation is posted
	 * to the main thread rather than run here.
	 */
	public IAPAibei(Context context) {
        mContext = (Activity)context;
        mAdapter = this;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                initPlatform();
            }
        });
    }
    
    /**
     * purchase and ontonkenpur call this again before paying, so a payment requested before the
     * posted call runs still sees the config. The flag is set before anything is read, so a
     * missing app id is not retried later, and mPayResultCallback then stays null.
     */
    public void initPlatform() {
        if (!mPlatformInited) {
            Log.i(TAG, "initPlatform");
            mPlatformInited = true;

            // An empty order URL makes purchase sign locally; an empty notify URL keeps notifyurl
            // out of the signed data.
            mOrderURL = getMetaData(mContext, "AibeiOrderURL", "");
            mNotifyURL = getMetaData(mContext, "AibeiNotifyURL", "");
            mAppId = getMetaData(mContext, "AibeiAppId", "");
            Log.e(TAG, "mappId:" + mAppId);
            mAppKey = getMetaData(mContext, "AibeiAppKey", "");
            if (TextUtils.isEmpty(mAppId)) {
                Log.e(TAG, "The AibeiAppId isn't set in AndroidManifiest.xml");
            } else {
            	//remove "aibei" if it exists
            	if(mAppId.contains("aibei")){
                	// replace drops every occurrence, not only a prefix: "aibei30aibei" becomes
                	// "30".
                	mAppId = mAppId.replace("aibei", "");
                }
            	Log.i(TAG, "mappId"+mAppId);
            	// 1 = portrait, 0 = landscape
            	int orientation = 1;
                String orient = getMetaData(mContext, "AibeiOrientation", "portrait");
                // Any value other than exactly "landscape", including a different letter case,
                // keeps portrait.
                if (orient.equals("landscape")) {
                    orientation = 0;
                }
                mPayResultCallback = new IPayResultCallback() {
                    @Override
                    public void onPayResult(int code, String sign, String info) {
                        // 0 = success, 1 = failed, 2 = cancelled
                        int ret = 1;
                        // Any code other than 0 or 2 is reported as failure, e.g. 3 becomes 1.
                        if (code == 2) {
                            ret = 2;
                        } else if (code == 0) {
                            ret = 0;
                        }
                        // payResult posts to the GL thread and returns, then onLeave runs.
                        payResult(ret, info);
                        onLeave();
                    }
                };

                IAppPay.init(mContext, orientation, mAppId);
            }
        }
    }
    
    /**
     * Empty hook called after each reported result; being public and non-final, a subclass can
     * override it.
     */
    public void onLeave() {}
    
    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        //Not needed for AIBEI
    }
    
    @Override
    public void setDebugMode(boolean debug) {
        //Not needed for AIBEI
    }
    
    @Override
    public String getSDKVersion() {
        return "1.0";
    }
    
    @Override
    public String getPluginVersion() {
        return "0.2.0";
    }
    
    @Override
    public void payForProduct(Hashtable<String, String> info) {
        final Hashtable<String, String> curInfo = info;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
            	ontonkenpur(curInfo);
            }
        });
    }
        
    /**
     * Returns false without any callback when identifier or price is missing; true means an order
     * request or checkout was started, not that payment completed.
     */
    public boolean purchase(Hashtable<String, String> payment) {
        String cpprivateinfo = "";
        Log.i(TAG, "Purchase(): " + payment.get("identifier"));
        
        
        if (!payment.containsKey("identifier")) {
            return false;
        }
        initPlatform();
        String waresid = payment.get("identifier");
        String price = payment.get("price");
        String waresname = payment.get("description");
        String currency_code = "RMB";

        if (TextUtils.isEmpty(price)) {
            return false;
        }
        // Packs identifier, userId, zoneId and optional description and channel into short-keyed
        // JSON, then Base64 of its UTF-8 bytes with no line wrap, so it travels as one opaque
        // field; an encoding failure leaves it empty.
        JSONObject obj = new JSONObject();

        try {
            obj.put("id", payment.get("identifier"));
            obj.put("uid", payment.get("userId"));
            obj.put("zid", payment.get("zoneId"));
            if (payment.containsKey("description")) {
                obj.put("desc", payment.get("description"));
            }
            if (payment.containsKey("channel")) {
                obj.put("chn", payment.get("channel"));
            }
            cpprivateinfo = obj.toString();
            try {	
                cpprivateinfo = Base64.encodeToString(cpprivateinfo.getBytes("UTF-8"), Base64.NO_WRAP );
            } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    cpprivateinfo = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // 32 lowercase hex characters: a random UUID with its four hyphens removed.
        String orderid = generateOrderId();
        
        if (!TextUtils.isEmpty(mOrderURL)) {
            // Integer.valueOf throws NumberFormatException when amount is absent or not an
            // integer, so callers must supply it on this path.
            order(orderid, waresid, currency_code, price, waresname, Integer.valueOf(payment.get("amount")), cpprivateinfo, payment);
        } else {
            // identifier must parse as an int and price as a double, e.g. "1" and "6.00";
            // otherwise the parse throws before checkout starts.
            String param = sign(payment.get("userId"), cpprivateinfo
                , Integer.valueOf(waresid)
                , Double.valueOf(price)
                , orderid
                , currency_code
                , waresname);
            IAppPay.startPay(mContext, param, mPayResultCallback);
        }
        
        return true;
    }

    /**
     * Filled by initPlatform from manifest meta-data; mAppKey is decoded as a Base64 PKCS#8 RSA
     * private key in sign(String, String).
     */
    private String mOrderURL = "";
    private String mNotifyURL = "";
    private String mAppId = "";
    private String mAppKey = "";
    
	/**
	 * Opens checkout for an existing order, e.g. transid T1 and app id 300 give
	 * "transid=T1&appid=300".
	 */
	public boolean ontonkenpur(Hashtable<String, String> payment) {
		Log.i(TAG, "Purchase(): " + payment.get("transid"));

		if (!payment.containsKey("transid")) {
			return false;
		}
		initPlatform();
		Log.i(TAG, "appid(): " + mAppId);
		String param = String.format("transid=%s&appid=%s", payment.get("transid"), mAppId);
		Log.i(TAG, "param: " + param);
		IAppPay.startPay(mContext, param, mPayResultCallback);

		return true;
	}
    
    /**
     * Returns null when the activity info cannot be resolved; each getMetaData overload then falls
     * back to its default.
     */
    public static Bundle getMetaDataBundle(Activity context) {
        PackageManager pm = context.getPackageManager();
        ActivityInfo ai = null;
        try {
            ai = pm.getActivityInfo(context.getComponentName(),
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
        }
    
        return ai == null ? null : ai.metaData;
    }

    public static String getMetaData(Activity context, String key) {
        Bundle metaData = getMetaDataBundle(context);
        // Values are stringified, so a numeric manifest value such as 123 comes back as "123";
        // this is how a numeric app id becomes a String.
        return metaData == null || !metaData.containsKey(key) ? null : metaData.get(key).toString();
    }

    public static String getMetaData(Activity context, String key, String defaultValue) {
        Bundle metaData = getMetaDataBundle(context);
        return metaData == null || !metaData.containsKey(key) ? defaultValue : metaData.get(key).toString();
    }
    
    public static int getMetaData(Activity context, String key, int defaultValue) {
        Bundle metaData = getMetaDataBundle(context);
        // getInt returns 0 when the stored value is not an int, e.g. a string, instead of
        // defaultValue.
        return metaData == null || !metaData.containsKey(key) ? defaultValue : metaData.getInt(key);
    }

    public static boolean getMetaData(Activity context, String key, boolean defaultValue) {
        Bundle metaData = getMetaDataBundle(context);
        return metaData == null || !metaData.containsKey(key) ? defaultValue : metaData.getBoolean(key);
    }

    /**
     * Builds the transdata JSON, signs it with the app key and returns "transdata=<encoded
     * JSON>&sign=<encoded signature>&signtype=RSA"; if signing fails the sign part is empty and
     * the string is still returned.
     */
    private String sign(String appuserid, String cpprivateinfo, int waresid, double price, String cporderid, String currency, String waresname) {
        JSONObject dataObj = new JSONObject();

        try {
            dataObj.put("appid", mAppId);
            dataObj.put("waresid", waresid);
            dataObj.put("cporderid", cporderid);
            dataObj.put("appuserid", appuserid);
            dataObj.put("price", price);
            dataObj.put("currency", currency);
            dataObj.put("waresname", waresname);
            // cpprivateinfo and notifyurl go in only when non-empty, so the signed JSON depends on
            // whether they are configured.
            if (!TextUtils.isEmpty(cpprivateinfo)) {
                dataObj.put("cpprivateinfo", cpprivateinfo);
            }
            if (!TextUtils.isEmpty(mNotifyURL)) {
                dataObj.put("notifyurl", mNotifyURL);
            }
        } catch (Exception e) {
                e.printStackTrace();
        }

        String transdata=dataObj.toString();

        String sign = "";
        try {
                sign = sign(transdata, mAppKey);
        } catch (Exception e) {
        
        }
        
        String param = "";
        try {
            param = "transdata=" + URLEncoder.encode(transdata, "UTF-8") +
                    "&sign=" + URLEncoder.encode(sign, "UTF-8") +
                    "&signtype=RSA";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return param;
    }

    /**
     * Unlike sign, this always includes cpprivateinfo, even empty. price is parsed outside the
     * try, so a bad price throws; a non-integer waresid is swallowed by the catch, leaving JSON
     * with only appid, appuserid and cporderid.
     */
    private String makeSignParams(Map<String, String> params) {
        double price = Double.valueOf(params.get("price"));

        JSONObject dataObj = new JSONObject();

        try {
            dataObj.put("appid", params.get("appid"));
            dataObj.put("appuserid", params.get("appuserid"));
            dataObj.put("cporderid", params.get("cporderid"));
            dataObj.put("waresid", Integer.valueOf(params.get("waresid")).intValue());
            dataObj.put("waresname", params.get("waresname"));
            dataObj.put("price", price);
            dataObj.put("currency", params.get("currency"));
            dataObj.put("cpprivateinfo", params.get("cpprivateinfo"));
            if (params.containsKey("notifyurl")) {
                dataObj.put("notifyurl", params.get("notifyurl"));
            }
        } catch (Exception e) {
        }
 
        return dataObj.toString();
    }

    /**
     * MD5withRSA over the UTF-8 bytes of content, with the key Base64-decoded as PKCS#8; flag 2 is
     * NO_WRAP, so no line breaks reach the URL parameter. Any failure, such as an undecodable key,
     * yields an empty string.
     */
    public static String sign(String content, String key) {
        Log.i(TAG, "sign: '" + content + "'");
        String signedContent = "";
        try {
                PKCS8EncodedKeySpec priPKCS8 	= new PKCS8EncodedKeySpec( Base64.decode(key, 0) ); 
                KeyFactory keyf = KeyFactory.getInstance("RSA");
                PrivateKey priKey = keyf.generatePrivate(priPKCS8);
                Signature signature = Signature.getInstance("MD5WithRSA");
                signature.initSign(priKey);
                signature.update( content.getBytes("UTF-8") );
                byte[] signed = signature.sign();
                signedContent = Base64.encodeToString(signed, 2);
        } catch(Exception e) {
                e.printStackTrace();
        }
        return signedContent;
    }

    @Override
    public void onGotPayTokenInfo(PayTokenInfo info) {
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
            mProgressHUD = null;
        }
        mPayTokenInfoTask = null;
        if (info == null || TextUtils.isEmpty(info.getTransId())) {
            payResult(1, "");
            onLeave();
            return;
        }
        String param = String.format("transid=%s&appid=%s", info.getTransId(), mAppId);
        IAppPay.startPay(mContext, param, new IPayResultCallback() {
            @Override
            public void onPayResult(int code, String sign, String info) {
                Log.i(TAG, "onPayResult: " + code + ":" + info);
                // 0 = success, 1 = failed, 2 = cancelled
                int ret = 1;
                if (code == 2) {
                    ret = 2;
                } else if (code == 0) {
                    ret = 0;
                }
                payResult(ret, info);
                onLeave();
            }
        });
    }

    @Override
    public void onGotOrderInfo(OrderInfo orderInfo) {
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
            mProgressHUD = null;
        }
        mOrderInfoTask = null;
        if (orderInfo == null) {
            payResult(1, "");
            onLeave();
            return;
        }
        if (TextUtils.isEmpty(mAppKey)) {
            getPayToken(orderInfo.getParams(), orderInfo.getSign());
        } else {
            Map<String, String> order = orderInfo.getParams();
            String param = sign(order.get("user_id"), order.get("data")
                , Integer.valueOf(order.get("service_id"))
                , Double.valueOf(order.get("price"))
                , order.get("order_id")
                , order.get("currency_code")
                , order.get("desc"));
            IAppPay.startPay(mContext, param, mPayResultCallback);
        }
    }

    protected void getPayToken(Map<String, String> params, String sign) {
        
        // sign_info is sent as transdata next to the given signature, both URL-encoded.
        String orderInfo = params.get("sign_info");
        Log.i(TAG, String.format("Order: %s", orderInfo));
        mPayTokenInfoTask = PayTokenInfoTask.newInstance();
        // Cancelling the HUD cancels the token request; onGotPayTokenInfo dismisses it otherwise.
        mProgressHUD = ProgressUtil.show(mContext, "", false
            , new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mPayTokenInfoTask != null) {
                        mPayTokenInfoTask.doCancel();
                    }
                }
            });
        String content = "";
        try {
            // An encoding failure leaves content empty, and the empty body is still posted.
            content = String.format("transdata=%s&sign=%s&signtype=RSA"
                , URLEncoder.encode(orderInfo, "UTF-8")
                , URLEncoder.encode(sign, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        Log.i(TAG, "content: " + content);
        String url = "http://ipay.iapppay.com:9999/payapi/order";
        MediaType TEXT = MediaType
                .parse("text/plain; charset=utf-8");
        RequestBody body = RequestBody.create(TEXT, content);
        mPayTokenInfoTask.doRequest(mContext, url, body, this);
    }

    /**
     * Posts the order to mOrderURL with this as listener, so onGotOrderInfo receives the answer.
     * quantity is only sent to the server; price is not multiplied by it.
     */
    protected void order(String orderId, String paycode, String currency, String price
        , String desc, int quantity, String extra, Hashtable<String, String> data) {
        Log.i(TAG, String.format("OrderId: %s %sx%d with price %s", orderId
            , paycode, quantity, price));
        mOrderInfoTask = AibeiOrderInfoTask.newInstance();
        mProgressHUD = ProgressUtil.show(mContext, R.string.aibei_ordering, false

            , new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mOrderInfoTask != null) {
                        mOrderInfoTask.doCancel();
                    }
                }
            });
        Date date = new Date();
        // Local time as 14 digits: four-digit year, then two each for month, day, hour (0-23),
        // minute and second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String time = dateFormat.format(date);
        // getString throws when the application label is not a string resource, since labelRes is
        // then 0.
        String appName = mContext.getString(mContext.getApplicationInfo().labelRes);
        Map<String, String> signParams = new HashMap<String, String>();
        signParams.put("appid", mAppId);
        signParams.put("cporderid", orderId);
        if (!TextUtils.isEmpty(mNotifyURL)) {
            signParams.put("notifyurl", mNotifyURL);
        }
        signParams.put("waresid", paycode);
        signParams.put("waresname", desc);
        signParams.put("price", price);
        signParams.put("currency", currency);
        signParams.put("appuserid", data.get("userId"));
        // cpprivateinfo is signed as empty, while the Base64 private info travels separately under
        // data.
        signParams.put("cpprivateinfo", "");
        String signInfo = makeSignParams(signParams);
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", data.get("product_id"));
        params.put("order_id", orderId);
        params.put("service_id", paycode);
        params.put("price", price);
        params.put("desc", desc);
        params.put("quantity", String.valueOf(quantity));
        params.put("user_id", data.get("userId"));
        params.put("user_name", data.get("userName"));
        params.put("macaddr", "");
        params.put("ipaddr", "");
        params.put("app_id", mAppId);
        params.put("zone_id", ""+data.get("zoneId"));
        params.put("imei", "");
        params.put("order_time", time);
        // Whole seconds since the epoch by integer division, e.g. 1700000000999 ms becomes
        // 1700000000.
        params.put("create_time", ""+date.getTime()/1000);
        params.put("app_name", appName);
        params.put("app_version", "");
        params.put("data", extra);
        // The markers go only when there is no local app key, the case where onGotOrderInfo sends
        // the server's signature on for a pay token.
        if (!TextUtils.isEmpty(signInfo) && TextUtils.isEmpty(mAppKey)) {
            params.put("sign_variant", "AIBEI");
            params.put("sign_method", "RSA");
        }
        params.put("sign_info", signInfo);
        mOrderInfoTask.doRequest(mContext, mOrderURL, params, this);
        mOrderInfoTask.setSignParams(signParams);
        params.put("currency_code", currency);
    }
    
    /**
     * ret follows the callbacks' mapping: 0 success, 1 failure, 2 cancelled.
     */
    public void payResult(int ret, String msg) {
        Log.i(TAG, "pay result: " + ret + ", msg : " + msg);
        final int curRet = ret;
        final String curMsg = msg;
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                IAPWrapper.onPayResult(mAdapter, curRet, curMsg);
            }
        });
    }

    public String generateOrderId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
