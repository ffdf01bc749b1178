/*
 * Bridges a platform SDK singleton to the game's UserWrapper for login. The first initPlatform
 * call registers listeners and initialises the SDK. login opens the SDK login on the main thread,
 * but the result reaches the game only when the leave listener fires: code 0 with
 * "1:userId:sessionId:userName" if mIsLogined was set by then, otherwise code 1. mIsLogined is
 * static state also cleared by the session-invalid listener and by logout.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.velmenex.sdk.InitCompleteListener;
import com.velmenex.sdk.LoginListener;
import com.velmenex.sdk.Platform;
import com.velmenex.sdk.PlatformLeaveListener;
import com.velmenex.sdk.ScreenOrientation;
import com.velmenex.sdk.SessionInvalidListener;
import com.velmenex.sdk.SwitchAccountListener;

import java.util.Hashtable;

public class UserDuwei implements InterfaceUser {
    /**
     * All state is static, so it is shared by every instance, and the activity and adapter from
     * the latest constructor are used.
     */
    private static Activity mContext = null;
    protected static String TAG = "UserDuwei";
    private static InterfaceUser mAdapter = null;
    private static boolean mPlatformInited = false;
    private static boolean mIsLogined = false;
    private static boolean isDebug = false;
    private static InitCompleteListener mInitCompleteListener;
    private static LoginListener mLoginListener;
    private static PlatformLeaveListener mPlatformLeaveListener;
    private static SessionInvalidListener mSessionInvalidListener;
    private static SwitchAccountListener mSwitchAccountListener;
    
    /**
     * Logs regardless of debug mode, unlike LogD.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }
    
    protected static void LogD(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Runs once for the loaded class; the flag is set before setup, so a failure later in this
     * block is not retried.
     */
    public void initPlatform() {
        if (!mPlatformInited) {
            Log.i(TAG, "initPlatform");
            String developId  = "";             //Replace with your developId.
            String gameId = "";                 //Replace with your gameId.
            mPlatformInited = true;

            // The completion status is ignored, and login checks only mPlatformInited, not whether
            // this has fired.
            mInitCompleteListener = new InitCompleteListener() {
                @Override
                public void onComplete(int status) {
                }
            };
            
            mLoginListener = new LoginListener() {
                @Override
                public void onLogin(int status) {
                    // Only status 0 marks the player logged in; other statuses leave the flag
                    // unchanged, and nothing is reported until onLeave.
                    switch (status) {
                    case 0: // login succeeded
                        mIsLogined = true;
                        break;
                    }
                }
            };
            
            mPlatformLeaveListener = new PlatformLeaveListener() {
                @Override
                public void onLeave() {
                    Log.i(TAG, "onLeave()");
                    if (mIsLogined) {
                        PluginWrapper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // E.g. user 42, session abc and name player1 give
                                // "1:42:abc:player1".
                                UserWrapper.onActionResult(mAdapter
                                        , 0
                                        , "1:"
                                        + Platform.getInstance().getUserId()
                                        + ":"
                                        + Platform.getInstance().getSessionId()
                                        + ":"
                                        + Platform.getInstance().getUserName());
                            }
                        });
                    } else {
                        // the player left the login screen without logging in
                        PluginWrapper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                UserWrapper.onActionResult(mAdapter, 1, "login failed");
                            }
                        });
                    }
                }
            };
            
            mSessionInvalidListener = new SessionInvalidListener() {
                @Override
                public void onSessionInvalid() {
                    Log.i(TAG, "onSessionInvalid()");
                    // the session is gone: the next login() asks the player again
                    mIsLogined = false;
                    // logout is called with mContext, the activity of the latest constructor.
                    Platform.getInstance().logout(mContext);
                }
            };
            
            mSwitchAccountListener = new SwitchAccountListener() {
                @Override
                public void onSwitchAccount(int code) {
                    switch (code) {
                    // These cases only log; an account switch neither changes mIsLogined nor
                    // notifies the game.
                    case STATUS_SWITCH_ACCOUNT:
                        Log.i(TAG, "STATUS_SWITCH_ACCOUNT");
                        break;
                    case STATUS_SWITCH_ACCOUNT_SUCCESS:
                        Log.i(TAG, "STATUS_SWITCH_ACCOUNT_SUCCESS");
                        break;
                    case STATUS_SWITCH_ACCOUNT_CANCEL:
                        Log.i(TAG, "STATUS_SWITCH_ACCOUNT_CANCEL");
                        break;
                    }
                }
            };
            
            Platform platform = Platform.getInstance();
            platform.setInitCompleteListener(mInitCompleteListener);
            platform.setPlatformLeaveListener(mPlatformLeaveListener);
            platform.setSessionInvalidListener(mSessionInvalidListener);
            platform.setSwitchAccountListener(mSwitchAccountListener);
            platform.init(mContext, developId, gameId);
            
            // Index 0 of ScreenOrientation.values(), its first declared constant; a bad index
            // would only be caught and logged.
            int orientation = 0;
            try {
                ScreenOrientation orient = ScreenOrientation.values()[orientation];
                platform.setScreenOrientation(orient);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * context must be an Activity or the cast throws; initialisation is posted to the main thread.
     */
    public UserDuwei(Context context) {
        mContext = (Activity)context;
        mAdapter = this;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                initPlatform();
            }
        });
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        LogD("Developer info should configed in AndroidManifest.xml");
    }

    @Override
    public void login() {
        // Before initPlatform has run, this returns with no callback at all.
        if (!mPlatformInited) {
            return;
        }
        // Already logged in: replies at once on the calling thread, with the same string format as
        // onLeave.
        if (isLogined()) {
            UserWrapper.onActionResult(UserDuwei.mAdapter
                    , 0
                    , "1:"
                    + Platform.getInstance().getUserId()
                    + ":"
                    + Platform.getInstance().getSessionId()
                    + ":"
                    + Platform.getInstance().getUserName());
            return;
        }
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                initPlatform();
                Platform.getInstance().login(mContext, mLoginListener);
            }
        });
    }
    
    @Override
    public void logout() {
        if (!isLogined()) {
            LogD("User not logined!");
            return;
        }
        // Cleared before the SDK logout runs, so isLogined is false at once; no result is sent to
        // UserWrapper.
        mIsLogined = false;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                initPlatform();
                Platform.getInstance().logout(mContext);
            }
        });
    }

    @Override
    public boolean isLogined() {
        return mIsLogined;
    }

    @Override
    public String getSessionID() {
        // Always empty; the session id reaches the game only inside the login result string.
        return "";
    }

    @Override
    public void setDebugMode(boolean debug) {
        // Only LogD reads this flag; LogE and the Log.i calls ignore it.
        isDebug = debug;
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
    public void exit() {
        //Nothing needs to do
    }
}
