// Stand-in for the game engine's plugin protocol (cocos2d-x plugin-x): logs what a payment plugin
// reports, under the tag IAPWrapper, for the host to read.
package org.cocos2dx.plugin;

import android.util.Log;

public class IAPWrapper {
    private static final String TAG = "IAPWrapper";

    public static void onPayResult(InterfaceIAP obj, int ret, String msg) {
        Log.i(TAG, ret + " " + msg);
    }
}
