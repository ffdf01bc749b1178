/*
 * drives the change-password screen inside a ShellActivity: a static block registers its factory,
 * and onCreate pins the orientation, builds the form and subscribes to Platform events. the
 * complete button checks both fields locally and passes the request to Platform.modifyPassword.
 * the answer comes back later as a GotModifyPasswordInfo event, whose result is read from the
 * Platform and shown as a toast. onDestroy removes the subscription.
 */
package com.velmenex.sdk;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velmenex.duweisdk.R;

public class ModifyPasswordController implements Controller, Platform.EventListener {
    /**
     * the host activity; views are looked up in it, toasts use it as context, and finish() closes
     * the screen through it.
     */
    ShellActivity mActivity;
    EditText mOldPasswordTextView;
    EditText mPasswordTextView;

    private static final String TAG = "ModifyPasswordController";

    static {
        ControllerFactory factory = new ControllerFactory() {
            @Override
            Controller create(ShellActivity activity) {
                return new ModifyPasswordController(activity);
            }
        };

        // runs once, when the class is initialised, keyed by the same simple name that getName
        // returns.
        ControllerFactory.registerFactory(ModifyPasswordController.class.getSimpleName(), factory);
    }

    ModifyPasswordController(ShellActivity activity) {
        mActivity = activity;
    }

    public static String getName() {
        return ModifyPasswordController.class.getSimpleName();
    }

    @Override
    public void onCreate() {
        Platform platform = Platform.getInstance();

        Log.i(TAG, "onCreate(): ");

        Configuration config = mActivity.getResources().getConfiguration();
        int orientation = config.orientation;
        if (platform.getScreenOrientation() == ScreenOrientation.Horizontal) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (platform.getScreenOrientation() == ScreenOrientation.Vertical) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        // Auto requests nothing and leaves rotation to the system; e.g. Vertical sets portrait
        // above and then requests SCREEN_ORIENTATION_PORTRAIT, while any other non-Auto value
        // keeps the current configuration, where anything but landscape becomes portrait.
        if (platform.getScreenOrientation() != ScreenOrientation.Auto) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        setupContentView();

        // subscribed last, once the form exists; paired with removeEventListener in onDestroy.
        platform.addEventListener(this);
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
        Platform.getInstance().removeEventListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged: " + newConfig);
    }

    void setupContentView() {
        mActivity.setContentView(R.layout.dw_account_modify_password);

        mOldPasswordTextView = (EditText) mActivity.findViewById(R.id.dw_account_current_password);
        mPasswordTextView = (EditText) mActivity.findViewById(R.id.dw_account_new_password);

        // complete button
        Button completeBtn = (Button) mActivity.findViewById(R.id.dw_account_modify_password_complete);
        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = mOldPasswordTextView.getText().toString();
                String password = mPasswordTextView.getText().toString();

                // one message covers both empty cases, so a blank new password also shows the
                // current-password-missing text.
                if (oldPassword.isEmpty() || password.isEmpty()) {
                    Toast.makeText(mActivity, mActivity.getText(R.string.dw_account_current_password_missing), Toast.LENGTH_SHORT).show();
                } else {
                    // only the new password's length is checked: "abc12" (5 characters) is
                    // rejected, "abc123" (6) goes through.
                    if (password.length() < 6) {
                        Toast.makeText(mActivity, mActivity.getText(R.string.dw_register_pwd_too_short), Toast.LENGTH_SHORT).show();
                    } else {
                        Platform platform = Platform.getInstance();
                        // the account is the platform's current user name, not anything typed
                        // here; the outcome arrives later through onEvent, not as a return value.
                        platform.modifyPassword(mActivity, platform.getUserName(), oldPassword, password);
                    }
                }
            }
        });

        // back button
        Button backBtn = (Button) mActivity.findViewById(R.id.dw_account_modify_password_back);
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

        // event types are compared as ints against the enum ordinal; every other type is ignored.
        if (e.getType() == Platform.Event.Type.GotModifyPasswordInfo.ordinal()) {
            ModifyPasswordInfo info = platform.getModifyPasswordInfo();
            if (info == null) {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_account_modify_password_network_error), Toast.LENGTH_SHORT).show();
            } else if (info.mStatus != 0) {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_account_modify_password_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_account_modify_password_success), Toast.LENGTH_SHORT).show();
                // only success closes the screen; after either error the form stays open for
                // another try.
                mActivity.finish();
            }
        }
    }

}
