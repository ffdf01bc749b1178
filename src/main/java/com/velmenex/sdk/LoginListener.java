/*
 * Callback with a single onLogin method taking an integer result code.
 */
package com.velmenex.sdk;

public interface LoginListener {
    public void onLogin(int result);
}
