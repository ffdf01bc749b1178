/*
 * Builds the logged-in player's account page inside ShellActivity. Its static block registers a
 * factory under the simple class name, which getName returns and which startShell puts in the
 * intent as the controller name. onCreate applies the SDK orientation, builds the view and
 * subscribes to Platform events; onDestroy unsubscribes. The buttons close the page, log out and
 * close, or open the password-change screen.
 */
package com.velmenex.sdk;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmenex.duweisdk.R;

/**
 * controller which is responsible to display duwei platform page
 */
public class PlatformController implements Controller, Platform.EventListener
{
    private static final String TAG = "PlatformController";
    /**
     * The hosting activity, used for resources, views, orientation and finishing.
     */
    ShellActivity mActivity;

    PlatformController(ShellActivity activity)
    {
        mActivity = activity;
    }

    /**
     * This runs at class initialization. Platform.showPlatform calls getName, a static method,
     * before startShell, so the factory is registered before the shell looks the name up.
     */
    static
    {
        ControllerFactory factory = new ControllerFactory()
        {
            @Override
            Controller create(ShellActivity activity) {
                return new PlatformController(activity);
            }
        };
        ControllerFactory.registerFactory(PlatformController.class.getSimpleName(), factory);
    }

    public static String getName()
    {
        return PlatformController.class.getSimpleName();
    }

    @Override
    public void onCreate() {

        final Platform platform = Platform.getInstance();
        Log.i(TAG, "onCreate(): ");

        Configuration configuration = mActivity.getResources().getConfiguration();
        // Starts from the current configuration. Horizontal forces landscape and Vertical forces
        // portrait; any other non-Auto value keeps the current one. In the block below, landscape
        // maps to landscape and everything else, including undefined, maps to portrait.
        int orientation = configuration.orientation;
        if (platform.getScreenOrientation() == ScreenOrientation.Horizontal)
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        else if (platform.getScreenOrientation() == ScreenOrientation.Vertical)
            orientation = Configuration.ORIENTATION_PORTRAIT;
        if (platform.getScreenOrientation() != ScreenOrientation.Auto)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else
            {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        setupContentView();

        // Paired with removeEventListener in onDestroy; onEvent is empty, so events are received
        // but ignored.
        platform.addEventListener(this);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy()
    {
        // Without this, the platform's listener list would keep this controller and its activity.
        Platform.getInstance().removeEventListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged: " + newConfig);
    }

    void setupContentView()
    {
        mActivity.setContentView(R.layout.dw_platform);

        final Platform platform = Platform.getInstance();

        TextView accountName = (TextView)mActivity.findViewById(R.id.dw_platform_account);
        // The name is read once while building the view and is not refreshed later.
        accountName.setText(platform.getUserName());

        Button backBtn = (Button)mActivity.findViewById(R.id.dw_platform_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        View logoutBtn = mActivity.findViewById(R.id.dw_platform_logout);
        logoutBtn.setClickable(true);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out before closing, so when a session exists the logout listener runs
                // inside this click.
                platform.logout(mActivity);
                mActivity.finish();
            }
        });

        View modifyBtn = mActivity.findViewById(R.id.dw_platform_modify_password);
        modifyBtn.setClickable(true);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens another shell on top of this one; this page stays open underneath.
                platform.startShell(mActivity, ModifyPasswordController.getName(), null);
            }
        });
    }

    @Override
    public void onEvent(Platform.Event e)
    {
    }
}
