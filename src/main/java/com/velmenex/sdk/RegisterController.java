/*
 * Shows the account registration screen inside a ShellActivity and sends the entered email and
 * password to Platform. A static block registers a factory under the simple class name, so
 * ShellActivity can build this controller by name. onCreate applies the platform's orientation
 * setting, builds the views and subscribes to Platform events, and onDestroy unsubscribes. The
 * register button checks the input locally before calling Platform.register. The outcome comes
 * back later through onEvent, which reads Platform's stored UserRegisterInfo.
 */
package com.velmenex.sdk;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velmenex.duweisdk.R;

public class RegisterController implements Controller, Platform.EventListener {
    private static final String TAG = "RegisterController";


    static {
        // Runs once, when the class is loaded. Until then, no factory exists under this name.
        ControllerFactory factory = new ControllerFactory() {
            Controller create(ShellActivity activity)
            {
                return new RegisterController(activity);
            }
        };
        // The key is getName(), so a "Controller" extra equal to "RegisterController" maps to this
        // factory.
        ControllerFactory.registerFactory(getName(), factory);
    }

    public static String getName()
    {
        return RegisterController.class.getSimpleName();
    }

    ShellActivity mActivity;
    RegisterController(ShellActivity activity)
    {
        mActivity = activity;
    }
    @Override
    public void onCreate() {
        Platform platform = Platform.getInstance();
        Log.i(TAG, "onCreate(): ");

        // The device's current orientation is only the starting value. The platform setting
        // decides what is requested.
        Configuration config = mActivity.getResources().getConfiguration();
        int orientation = config.orientation;
        if (platform.getScreenOrientation() == ScreenOrientation.Horizontal)
        {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else if (platform.getScreenOrientation() == ScreenOrientation.Vertical)
        {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        // With Auto, no orientation is requested and the system's rotation handling stays in
        // effect. Horizontal requests landscape and Vertical requests portrait.
        if (platform.getScreenOrientation() != ScreenOrientation.Auto)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mActivity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                mActivity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // Views must be built before events can arrive, because onEvent may show toasts on this
        // activity or finish it.
        setupContentView();
        // Pairs with removeEventListener in onDestroy. Without that call, Platform would keep
        // delivering events to a finished controller.
        platform.addEventListener(this);

        platform.refreshAccountList(mActivity);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        Platform platform = Platform.getInstance();
        // Unsubscribes so that no registration result reaches this controller after its activity
        // is destroyed.
        platform.removeEventListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged: " + newConfig);
    }

    AutoCompleteTextView mAccountTextView;
    EditText mPasswordTextView;
    /**
     * Inflates the registration layout and keeps the account and password fields, which the click
     * listener reads each time the button is pressed.
     */
    void setupContentView()
    {
        mActivity.setContentView(R.layout.dw_account_register);
        mAccountTextView = (AutoCompleteTextView) mActivity.findViewById(R.id.dw_account_register_account);
        mPasswordTextView = (EditText) mActivity.findViewById(R.id.dw_account_register_password);
        Button registerBtn = (Button) mActivity.findViewById(R.id.dw_account_register_complete);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = mAccountTextView.getText().toString();
                String password = mPasswordTextView.getText().toString();
                Log.i(TAG, "Register: " + account);
                // An empty field stops here, before the format checks run, so the user sees only
                // the "missing" message.
                if (account.isEmpty() || password.isEmpty()) {
                    Toast.makeText(mActivity, mActivity.getText(R.string.dw_register_acc_pwd_missing), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!account.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")){
                    Toast.makeText(mActivity, mActivity.getText(R.string.dw_register_invalid_email_address), Toast.LENGTH_SHORT).show();
                }else if(password.length()<6){
                    Toast.makeText(mActivity, mActivity.getText(R.string.dw_register_pwd_too_short), Toast.LENGTH_SHORT).show();
                } else{
                    // Sends the request only. The result arrives asynchronously through onEvent.
                    Platform.getInstance().register(mActivity, account, password);
                }
            }
        });
        Button backBtn= (Button) mActivity.findViewById(R.id.dw_account_register_login);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
    }

    @Override
    public void onEvent(Platform.Event e) {
        Platform platform = Platform.getInstance();
        // getType() returns an int, so the check compares it with the enum's ordinal.
        if (e.getType() == Platform.Event.Type.GotUserRegisterInfo.ordinal())
        {
            UserRegisterInfo registerInfo = platform.getUserRegisterInfo();
            // A null result is shown as a network error, because the request task reports null
            // both for no response and for cancellation.
            if (registerInfo == null)
            {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_register_network_error), Toast.LENGTH_SHORT).show();
            }
            else if (registerInfo.mStatus != 0)
            {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_register_error), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // A status of 0 means success, so the screen closes.
                mActivity.finish();
            }
        }
    }

}
