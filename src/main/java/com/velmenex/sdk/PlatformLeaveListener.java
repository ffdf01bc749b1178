package com.velmenex.sdk;

public interface PlatformLeaveListener
{
    /**
     * callback when user have already left duwei platform(uc) page
     */
    public void onLeave();
}
