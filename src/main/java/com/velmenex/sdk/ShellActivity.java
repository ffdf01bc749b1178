/*
 * Generic activity that hosts one Controller, chosen by the string extra "Controller" and built
 * through ControllerFactory. Each lifecycle callback is forwarded to the controller after the
 * matching super call, except onCreate, where the controller runs first. The controller is pushed
 * onto Platform when the activity is created and popped when it is destroyed.
 */
package com.velmenex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

public class ShellActivity extends Activity {

    private static final String TAG = "ShellActivity";

    Controller mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String controllerName = null;
        if (bundle.containsKey("Controller")) {
            controllerName = bundle.getString("Controller");
        }

        Log.i(TAG, "Creating controller: " + controllerName);

        // Looks the controller up by name in the factories that controller classes register in
        // their static blocks.
        mController = ControllerFactory.create(controllerName, this);
        Platform.getInstance().pushController(mController);
        if (mController != null) {
            // Runs before super.onCreate, so the controller's setContentView and
            // setRequestedOrientation happen first.
            mController.onCreate();
        } else {
            Log.e(TAG, "Failed to create controller: " + controllerName);
        }

        super.onCreate(savedInstanceState);
    }

    public Controller getController() {
        return mController;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mController != null) {
            mController.onStart();
        }
    }

    @Override

    public void onStop() {
        super.onStop();
        if (mController != null) {
            mController.onStop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mController != null) {
            mController.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mController != null) {
            mController.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // After the controller's onDestroy, it is popped from Platform. The field is then cleared,
        // so no callback reaches it afterwards.
        super.onDestroy();
        if (mController != null) {
            mController.onDestroy();
            Platform.getInstance().popController(mController);
        }
        mController = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged()" + newConfig);
        // The super call comes first, and the controller is told second.
        super.onConfigurationChanged(newConfig);
        if (mController != null) {
            mController.onConfigurationChanged(newConfig);
        }
    }
}
