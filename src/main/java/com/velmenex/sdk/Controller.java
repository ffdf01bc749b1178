package com.velmenex.sdk;

import android.content.res.Configuration;

/**
 * A screen of the SDK, driven by ShellActivity through its lifecycle.
 */
public interface Controller {
    public void onCreate();

    public void onStart();

    public void onPause();

    public void onResume();

    public void onStop();

    public void onDestroy();

    public void onConfigurationChanged(Configuration newConfig);
}
