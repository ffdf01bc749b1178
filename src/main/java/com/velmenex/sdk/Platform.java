/*
 * Keeps one shared SDK state for the whole app: app credentials, the logged-in player's name, id
 * and session, and the last account saved in preferences. Account screens open through startShell,
 * which starts ShellActivity with the controller name as the "Controller" extra. Server calls each
 * create a task, show a progress HUD and pass this object as the result listener. Each onGot
 * callback then stores the result, clears the task, dismisses the HUD and sends an Event to every
 * registered EventListener. init must run first, because requests, preferences and the fallback
 * context all come from it.
 */
package com.velmenex.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Platform implements AccountListListener, TokenInfoListener, UserRegisterInfoListener,
        ResetPassswordInfoListener, RemoveAccountInfoListener, ModifyPassswordInfoListener
{
    static final String TAG = "DuweiSDK";

    /**
     * Created eagerly when the class loads, so getInstance returns this same object every time.
     */
    private static Platform mInstance = new Platform();

    /**
     * Captured once; login, logout and switchAccount compare against it and return false without
     * doing anything when called from another thread.
     */
    private Thread mMainThread = Looper.getMainLooper().getThread();
    /**
     * Posts to the main looper, so the init-complete and already-logged-in callbacks run after the
     * calling method has returned.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fallback context used by requests and startShell when the caller passes null; set by init
     * and cleared by destroy.
     */
    private Context mContext;
    private String mAppId;
    private String mAppKey;
    /**
     * The session strings start as empty strings and clearLoginResult resets them to empty, so the
     * getters return "" rather than null when no one is logged in.
     */
    private String mUserName = "";	// duwei account name
    private String mUserId = "";	// duwei account id
    private String mSessionId = "";	// duwei session id
    /**
     * In this class it becomes true only in onGotTokenInfo when the server status is 0.
     */
    private boolean mLoggedIn = false;
    /**
     * Passed unchanged as the server address to every request task.
     */
    private final String mAccountServerURL = "http://account.example/usercenter/php/index.php?";
    /**
     * With Auto, PlatformController leaves the activity's orientation alone; any other value makes
     * it request one.
     */
    private ScreenOrientation mOrientation = ScreenOrientation.Auto;
    private InitCompleteListener mInitCompleteListener;
    private PlatformLeaveListener mPlatformLeaveListener;
    private LoginListener mLoginListener;
    private SwitchAccountListener mSwitchAccountListener;
    private LogoutListener mLogoutListener;
    private SessionInvalidListener mSessionInvalidListener;
    /**
     * dispatchEvent notifies listeners in the order they were added.
     */
    private ArrayList<EventListener> mEventListeners = new ArrayList<EventListener>();
    /**
     * Weak references, so the stack does not keep closed controllers alive; when it goes from
     * non-empty to empty, the leave listener fires.
     */
    private ArrayList<WeakReference<Controller>> mControllerStack = new ArrayList<WeakReference<Controller>>();
    private SharedPreferences mPreferences;
    /**
     * One field is shared by every request. A new request overwrites it, and each callback
     * dismisses whichever HUD is current. It can be null because ProgressUtil.show returns null on
     * failure.
     */
    private ProgressHUD mProgressHUD;
    /**
     * The last result of each request kind, exposed through the getters below; most callbacks also
     * store null.
     */
    private AccountListInfo mAccountListInfo;
    private TokenInfo mTokenInfo;
    private UserRegisterInfo mUserRegisterInfo;
    private ResetPasswordInfo mResetPasswordInfo;
    private RemoveAccountInfo mRemoveAccountInfo;
    private ModifyPasswordInfo mModifyPasswordInfo;
    /**
     * The task in flight for each request kind. Its callback sets it back to null, so a later
     * cancel of the HUD does nothing.
     */
    private AccountListTask mAccountListTask;
    private TokenInfoTask mTokenInfoTask;
    private UserRegisterInfoTask mUserRegisterInfoTask;
    private ResetPasswordInfoTask mResetPasswordInfoTask;
    private RemoveAccountInfoTask mRemoveAccountInfoTask;
    private ModifyPasswordInfoTask mModifyPasswordInfoTask;

    public static Platform getInstance() { return mInstance; }

    public void setSessionInvalidListener(SessionInvalidListener l)
    {
        mSessionInvalidListener = l;
    }

    /**
     * True only on the thread that runs the main looper.
     */
    public boolean isMainThread()
    {
        return (Thread.currentThread() == mMainThread);
    }

    /*
     * Initialize Duwei Mobile SDK.
     */
    public boolean init(Context context, String appId, String appKey)
    {
        // A null context returns false and changes no state; appId and appKey are stored as given.
        if (context == null)
            return false;
        mContext = context;
        mAppId = appId;
        mAppKey = appKey;
        mPreferences = context.getSharedPreferences("com.velmenex.sdk", Context.MODE_PRIVATE);

        // The completion is posted instead of called directly, so init returns true first. A
        // listener set right after init, before the message runs, still receives STATUS_NORMAL.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInitCompleteListener != null)
                    mInitCompleteListener.onComplete(InitCompleteListener.STATUS_NORMAL);
            }
        });
        return true;
    }

    /*
     * Destroy Duwei Mobile SDK.
     */
    public void destroy()
    {
        // After this, the last-account getters return "" and setLastAccount does nothing until
        // init runs again.
        clearLoginResult();
        mContext = null;
        mPreferences = null;
        mLoginListener = null;
        mLogoutListener = null;
        mPlatformLeaveListener = null;
        mInitCompleteListener = null;
        mSwitchAccountListener = null;
    }

    /*
     * Show Duwei login screen, allow player login.
     */
    public boolean login(Context context, LoginListener listener)
    {
        // Stays true unless the call is off the main thread; in that case the listener is never
        // called.
        boolean result = true;

        if (!isMainThread())
        {
            result = false;
        }
        else
        {
            Log.i(TAG, "login()");

            // When already logged in, no screen opens, mLoginListener is left as it was, and the
            // given listener gets onLogin(0) on a later main-loop turn.
            if (mLoggedIn)
            {
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                            listener.onLogin(0);
                    }
                });
            }
            else
            {
                // Kept so the login screen can fetch it through getLoginListener.
                mLoginListener = listener;
                startShell(context, LoginController.getName(), null);
            }
        }
        return result;
    }

    /**
     * Clear state of logined
     */
    void clearLoginResult()
    {
        // Only the in-memory session is reset; the saved last account and the cached request
        // results stay.
        mUserName = "";
        mUserId = "";
        mSessionId = "";
        mLoggedIn = false;
    }

    /*
     * Log out the current player.
     */
    public boolean logout(Context context)
    {
        if (!isMainThread())
            return false;
        Log.i(TAG, "logout()");
        // The logout listener fires only if a session existed. Logging out while logged out still
        // returns true, with no callback.
        if (mLoggedIn)
        {
            clearLoginResult();
            if (mLogoutListener != null)
                mLogoutListener.onLogout(0);
        }
        return true;
    }

    /**
     * switch account api
     */
    public boolean switchAccount(Context context, LoginListener listener)
    {
        if (!isMainThread())
            return false;

        Log.i(TAG, "switchAccount()");

        // Opens the same login controller even while logged in, adding SwitchAccount=true to the
        // intent extras; the given listener replaces mLoginListener.
        Bundle bundle = new Bundle();
        bundle.putBoolean("SwitchAccount", true);

        mLoginListener = listener;
        startShell(context, LoginController.getName(), bundle);

        return true;
    }

    /*
     * Set the player has been logined state
     */
    void setLoggedIn(boolean setting)
    {
        mLoggedIn = setting;
    }

    /*
     * Whether the player has been logined state
     */
    public boolean isLoggedIn()
    {
        return mLoggedIn;
    }

    /*
     * Get player's duwei name.
     */
    public String getUserName()
    {
        return mUserName;
    }

    /*
     * Set player's duwei name.
     */
    void setUserName(String userName)
    {
        mUserName = userName;
    }

    /*
     * Get player's duwei uid.
     */
    public String getUserId()
    {
        return mUserId;
    }

    /*
     * Set player's duwei uid.
     */
    void setUserId(String userId)
    {
        mUserId = userId;
    }

    /*
     * Get player's duwei session id.
     */
    public String getSessionId()
    {
        return mSessionId;
    }

    /*
     * Set player's duwei session id.
     */
    void setSessionId(String sessionId)
    {
        mSessionId = sessionId;
    }

    /*
     * Set default screen orientation of Duwei screens.
     */
    public void setScreenOrientation(ScreenOrientation orientation)
    {
        mOrientation = orientation;
    }

    /*
     * Get default screen orientation of Duwei screens.
     */
    public ScreenOrientation getScreenOrientation()
    {
        return mOrientation;
    }

    /*
     * Set Duwei SDK init completed listener.
     */
    public void setInitCompleteListener(InitCompleteListener listener)
    {
        mInitCompleteListener = listener;
    }

    /*
     * Set PlatformLeaveListener callback.
     */
    public void setPlatformLeaveListener(PlatformLeaveListener listener)
    {
        mPlatformLeaveListener = listener;
    }

    /*
     * Set SwitchAccountListener callback.
     */
    public void setSwitchAccountListener(SwitchAccountListener listener)
    {
        mSwitchAccountListener = listener;
    }

    /*
     * Set LogoutListener callback.
     */
    public void setLogoutListener(LogoutListener listener)
    {
        mLogoutListener = listener;
    }

    /*
     * Clear player's last login account.
     */
    void resetLastAccount()
    {
        // Writes empty strings instead of removing the keys; the getters return "" either way.
        setLastAccount("", "");
    }

    /*
     * Set player's last login account.
     */
    void setLastAccount(String name, String password)
    {
        // Does nothing before init or after destroy, when mPreferences is null.
        if (mPreferences != null)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("LastAccount", name);
            editor.putString("LastPassword", password);
            // apply writes in the background and exists from Gingerbread on; older systems fall
            // back to the synchronous commit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                editor.apply();
            else
                editor.commit();
        }
    }

    /*
     * Get player's last login duwei account name.
     */
    String getLastAccount()
    {
        return (mPreferences == null)? "" : mPreferences.getString("LastAccount", "");
    }

    /*
     * Get player's last login duwei account password.
     */
    String getLastPassword()
    {
        return (mPreferences == null)? "" : mPreferences.getString("LastPassword", "");
    }

    /*
     * Get player's account list from duwei server.
     */
    void refreshAccountList(Context context)
    {
        // A null context falls back to the one given to init.
        Context cxt = (context != null)? context : mContext;
        mAccountListTask = AccountListTask.newInstance();
        // The HUD is shown with cancellable false. If it is cancelled anyway, the listener cancels
        // whichever account-list task the field holds at that moment.
        mProgressHUD = ProgressUtil.show(cxt, "", false, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mAccountListTask != null)
                {
                    mAccountListTask.doCancel();
                }
            }
        });
        // This object is passed as the listener, so the result arrives in onGotAccountList.
        mAccountListTask.doRequest(cxt, mAccountServerURL, getDeviceId(cxt), mAppId, mAppKey, Platform.this);
    }

    /*
     * Login duwei account with given name and password.
     */
    void login(Context context, String name, String password)
    {
        // Same request pattern; the result arrives in onGotTokenInfo, which records the session
        // when the status is 0.
        Context cxt = (context != null)? context : mContext;
        mTokenInfoTask = TokenInfoTask.newInstance();
        mProgressHUD = ProgressUtil.show(cxt, "", false, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTokenInfoTask != null)
                {
                    mTokenInfoTask.doCancel();
                }
            }
        });
        mTokenInfoTask.doRequest(cxt, mAccountServerURL, getDeviceId(cxt), mAppId, mAppKey, name, password, Platform.this);
    }

    /*
     * Register a duwei account with given name and password.
     */
    void register(Context context, String name, String password)
    {
        // Same pattern as the login request; the result arrives in onGotUserRegisterInfo.
        Context cxt = (context != null)? context : mContext;
        mUserRegisterInfoTask = UserRegisterInfoTask.newInstance();
        mProgressHUD = ProgressUtil.show(cxt, "", false, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUserRegisterInfoTask != null)
                {
                    mUserRegisterInfoTask.doCancel();
                }
            }
        });
        mUserRegisterInfoTask.doRequest(cxt, mAccountServerURL, getDeviceId(cxt), mAppId, mAppKey, name, password, Platform.this);
    }

    /**
     * Sends only the account name; the result arrives in onGotResetPasswordInfo.
     */
    void resetPassword(Context context, String name)
    {
        Context cxt = (context != null)? context : mContext;
        mResetPasswordInfoTask = ResetPasswordInfoTask.newInstance();
        mProgressHUD = ProgressUtil.show(cxt, "", false, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mResetPasswordInfoTask != null)
                {
                    mResetPasswordInfoTask.doCancel();
                }
            }
        });
        mResetPasswordInfoTask.doRequest(cxt, mAccountServerURL, getDeviceId(cxt), mAppId, mAppKey, name, Platform.this);
    }

    /**
     * Sends only the account name; the result arrives in onGotRemoveAccountInfo.
     */
    void removeAccount(Context context, String name)
    {
        Context cxt = (context != null)? context : mContext;
        mRemoveAccountInfoTask = RemoveAccountInfoTask.newInstance();
        mProgressHUD = ProgressUtil.show(cxt, "", false, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mRemoveAccountInfoTask != null)
                {
                    mRemoveAccountInfoTask.doCancel();
                }
            }
        });
        mRemoveAccountInfoTask.doRequest(cxt, mAccountServerURL, getDeviceId(cxt), mAppId, mAppKey, name, Platform.this);
    }

    /**
     * Also sends the current session id, which is "" when no one is logged in; the result arrives
     * in onGotModifyPasswordInfo.
     */
    void modifyPassword(Context context, String name, String oldPassword, String newPassword)
    {
        Context cxt = (context != null)? context : mContext;
        mModifyPasswordInfoTask = ModifyPasswordInfoTask.newInstance();
        mProgressHUD = ProgressUtil.show(cxt, "", false, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mModifyPasswordInfoTask != null)
                {
                    mModifyPasswordInfoTask.doCancel();
                }
            }
        });
        mModifyPasswordInfoTask.doRequest(cxt, mAccountServerURL, getDeviceId(cxt), mAppId, mAppKey, name, oldPassword, newPassword, getSessionId(), Platform.this);
    }

    /**
     * show Duwei platform page
     */
    public void showPlatform(Context context)
    {
        // Does nothing while no player is logged in.
        if (isLoggedIn())
        {
            startShell(context, PlatformController.getName(), null);
        }
    }

    /**
     * push controller into mControllerStack
     */
    void pushController(Controller controller)
    {
        // A null controller is ignored.
        if (controller != null)
            mControllerStack.add(new WeakReference<Controller>(controller));
    }

    /**
     * pop controller out of mControllerStack
     */
    void popController(Controller controller)
    {
        // The emptiness is captured before removal, so the leave listener fires only on a real
        // transition. Popping the only controller fires it. Popping from an empty stack, or
        // popping a controller that is not in the stack, does not.
        boolean isEmpty = mControllerStack.isEmpty();
        for (WeakReference<Controller> ref : mControllerStack)
        {
            if(ref.get() == controller)
            {
                // The loop stops right after removing, so the iterator never advances past the
                // change, and only the first match is removed.
                mControllerStack.remove(ref);
                break;
            }
        }
        if (!isEmpty && mControllerStack.isEmpty())
        {
            if (mPlatformLeaveListener != null)
                mPlatformLeaveListener.onLeave();
        }
    }

    /**
     * get controller which is on the top of mControllerStack
     */
    WeakReference<Controller> getTopController()
    {
        // Returns the reference itself; its get() can be null once the controller has been
        // collected.
        return mControllerStack.isEmpty()? null : mControllerStack.get(mControllerStack.size()-1);
    }

    /**
     * get device id from system
     */
    String getDeviceId(Context context)
    {
        // The ANDROID_ID secure setting, sent as the device id with every request.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * start a new activity which displays the controller with the given name
     */
    void startShell(Context context, String controllerName, Bundle bundle)
    {
        // A null context falls back to the one from init; if both are null, nothing starts and
        // nothing is reported.
        if (context == null)
            context = mContext;
        if (context != null)
        {
            Intent intent = new Intent(context, ShellActivity.class);
            if (bundle != null)
            {
                // The caller's extras are copied first, so the "Controller" entry written next
                // overrides any bundle entry with the same key.
                intent.putExtras(bundle);
            }
            intent.putExtra("Controller", controllerName);
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // The failure is only printed; the caller gets no result or callback.
                e.printStackTrace();
            }
        }
    }

    /**
     * add a duwei sdk EventListener
     */
    void addEventListener(EventListener listener)
    {
        // There is no duplicate check; a listener added twice receives each event twice.
        mEventListeners.add(listener);
    }

    /**
     * remove a duwei sdk EventListener
     */
    void removeEventListener(EventListener listener)
    {
        mEventListeners.remove(listener);
    }

    /**
     * dispatch a duwei sdk EventListener callback
     */
    void dispatchEvent(Event e)
    {
        // Iterates over a shallow copy, so a listener may add or remove listeners inside onEvent
        // without a ConcurrentModificationException; the changes apply from the next dispatch.
        ArrayList<EventListener> listeners = (ArrayList<EventListener>)mEventListeners.clone();
        for (EventListener listener : listeners)
        {
            listener.onEvent(e);
        }
    }

    LoginListener getLoginListener()
    {
        return mLoginListener;
    }

    /**
     * Always reports status 0 to the given listener; a null listener is skipped.
     */
    void onLogin(LoginListener listener)
    {
        if (listener != null)
            listener.onLogin(0);
    }

    void onSwitchAccount(int status)
    {
        if (mSwitchAccountListener != null)
            mSwitchAccountListener.onSwitchAccount(status);
    }

    void onSessionInvalid()
    {
        if (mSessionInvalidListener != null)
            mSessionInvalidListener.onSessionInvalid();
    }

    @Override
    public void onGotAccountList(AccountListInfo accounts) {

        Log.i(TAG, "onGotAccountList()");

        // A null result keeps the previously stored list, unlike the other callbacks, which store
        // null.
        if (accounts != null)
            mAccountListInfo = accounts;
        mAccountListTask = null;
        if (mProgressHUD != null)
        {
            mProgressHUD.dismiss();
        }

        dispatchEvent(new Event(Event.Type.GotAccuntList));
    }

    @Override
    public void onGotTokenInfo(TokenInfo tokenInfo)
    {
        Log.i(TAG, "onGotTokenInfo()");

        // A null result clears mTokenInfo. A non-zero status is stored, but the login state is
        // left unchanged.
        if (tokenInfo == null)
        {
            mTokenInfo = null;
        }
        else
        {
            mTokenInfo = tokenInfo;
            if (tokenInfo.mStatus == 0)
            {
                setLoggedIn(true);
                setUserName(tokenInfo.mName);
                setUserId(tokenInfo.mId);
                setSessionId(tokenInfo.mToken);
                // Saves the name and password to preferences, where getLastAccount and
                // getLastPassword read them.
                setLastAccount(tokenInfo.mName, tokenInfo.mPassword);
            }
        }

        mTokenInfoTask = null;
        if (mProgressHUD != null)
        {
            mProgressHUD.dismiss();
        }

        dispatchEvent(new Event(Event.Type.GotTokenInfo));
    }

    @Override
    public void onGotUserRegisterInfo(UserRegisterInfo userRegisterInfo) {

        Log.i(TAG, "onGotUserRegisterInfo()");

        // Stores the result as given, null included.
        if (userRegisterInfo == null)
        {
            mUserRegisterInfo = null;
        }
        else
        {
            mUserRegisterInfo = userRegisterInfo;
        }

        mUserRegisterInfoTask = null;
        if (mProgressHUD != null)
        {
            mProgressHUD.dismiss();
        }

        // A bundle is always attached: empty when there is no result, otherwise holding Email and
        // Password from the result.
        Bundle bundle = new Bundle();
        if (mUserRegisterInfo != null)
        {
            String name = mUserRegisterInfo.mEmail;
            String password = mUserRegisterInfo.mPassword;
            bundle.putString("Email", name);
            bundle.putString("Password", password);
        }
        dispatchEvent(new Event(Event.Type.GotUserRegisterInfo, bundle));
    }

    @Override
    public void onGotResetPasswordInfo(ResetPasswordInfo resetPasswordInfo) {

        Log.i(TAG, "onGotResetPasswordInfo()");

        // Stores the result as given, null included; the task, HUD and event follow the same steps
        // as the other callbacks.
        if (resetPasswordInfo == null)
        {
            mResetPasswordInfo = null;
        }
        else
        {
            mResetPasswordInfo = resetPasswordInfo;
        }

        mResetPasswordInfoTask = null;
        if (mProgressHUD != null)
        {
            mProgressHUD.dismiss();
        }

        dispatchEvent(new Event(Event.Type.GotResetPasswordInfo));
    }

    @Override
    public void onGotRemoveAccountInfo(RemoveAccountInfo removeAccountInfo) {

        Log.i(TAG, "onGotRemoveAccountInfo()");

        // Stores the result as given, null included, before clearing the task.
        if (removeAccountInfo == null)
        {
            mRemoveAccountInfo = null;
        }
        else
        {
            mRemoveAccountInfo = removeAccountInfo;
        }

        mRemoveAccountInfoTask = null;
        if (mProgressHUD != null)
        {
            mProgressHUD.dismiss();
        }

        dispatchEvent(new Event(Event.Type.GotRemoveAccountInfo));
    }

    @Override
    public void onGotModifyPasswordInfo(ModifyPasswordInfo modifyPasswordInfo) {

        Log.i(TAG, "onGotModifyPasswordInfo()");

        // Stores the result as given, null included, before clearing the task.
        if (modifyPasswordInfo == null)
        {
            mModifyPasswordInfo = null;
        }
        else
        {
            mModifyPasswordInfo = modifyPasswordInfo;
        }

        mModifyPasswordInfoTask = null;
        if (mProgressHUD != null)
        {
            mProgressHUD.dismiss();
        }

        dispatchEvent(new Event(Event.Type.GotModifyPasswordInfo));
    }

    /**
     * Each getter returns the last stored result, which is null before the first response.
     */
    AccountListInfo getAccountList() {
        return mAccountListInfo;
    }

    TokenInfo getTokenInfo() {
        return mTokenInfo;
    }

    UserRegisterInfo getUserRegisterInfo() {
        return mUserRegisterInfo;
    }

    ResetPasswordInfo getResetPasswordInfo() {
        return mResetPasswordInfo;
    }

    ModifyPasswordInfo getModifyPasswordInfo() {
        return mModifyPasswordInfo;
    }

    RemoveAccountInfo getRemoveAccountInfo() {
        return mRemoveAccountInfo;
    }

    /**
     * Carries its type as an int, so listeners compare getType() with Type values' ordinal(). The
     * int constructors accept raw values directly.
     */
    static class Event
    {
        enum Type
        {
            GotAccuntList,
            GotTokenInfo,
            GotUserRegisterInfo,
            GotResetPasswordInfo,
            GotRemoveAccountInfo,
            GotModifyPasswordInfo,
        }

        private int mType;
        private Bundle mBundle;

        Event(Type type)
        {
            // Stored as the ordinal, so reordering the enum constants changes the numbers
            // listeners see.
            mType = type.ordinal();
        }

        /**
         * mBundle stays null unless one of the bundle constructors or setBundle provides it.
         */
        Event(Type type, Bundle bundle)
        {
            mType = type.ordinal();
            mBundle = bundle;
        }

        Event(int type)
        {
            mType = type;
        }

        Event(int type, Bundle bundle)
        {
            mType = type;
            mBundle = bundle;
        }

        int getType() { return mType; }
        Bundle getBundle() { return mBundle; }
        void setBundle(Bundle bundle) { mBundle = bundle; }
    }

    interface EventListener
    {
        void onEvent(Event e);
    }
}
