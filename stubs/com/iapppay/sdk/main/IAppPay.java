// Stand-in for the iAppPay billing SDK. No payment is made: every payment answers failed (unpaid)
// through the callback, unless a test's own call to setNextResult chose another result for the
// next one. It keeps the last payment string it was given.
package com.iapppay.sdk.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iapppay.interfaces.callback.IPayResultCallback;

public class IAppPay {
    private static final String TAG = "IAppPay";
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAIL = 1;
    public static final int PAY_CANCEL = 2;

    private static int mNextResult = PAY_FAIL;
    private static String mLastPayment;

    public static void init(Activity activity, int orientation, String appId) {
        Log.i(TAG, "init " + appId + " orientation " + orientation);
    }

    public static void startPay(Activity activity, String param, final IPayResultCallback callback) {
        mLastPayment = param;
        final int result = mNextResult;
        mNextResult = PAY_FAIL;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(result, "", result == PAY_SUCCESS ? "paid" : "unpaid");
            }
        });
    }

    public static void setNextResult(int result) {
        mNextResult = result;
    }

    public static String getLastPayment() {
        return mLastPayment;
    }
}
