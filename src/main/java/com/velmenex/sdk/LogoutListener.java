/*
 * Callback with a single onLogout method taking an integer result code.
 */
package com.velmenex.sdk;

public interface LogoutListener {
    public void onLogout(int result);
}
