// Stand-in for the game engine's plugin protocol (cocos2d-x plugin-x): logs what a user plugin
// reports, under the tag UserWrapper, for the host to read.
package org.cocos2dx.plugin;

import android.util.Log;

public class UserWrapper {
    private static final String TAG = "UserWrapper";

    public static void onActionResult(InterfaceUser obj, int ret, String msg) {
        Log.i(TAG, ret + " " + msg);
    }
}
