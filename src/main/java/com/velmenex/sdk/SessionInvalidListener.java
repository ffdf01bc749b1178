/*
 * Callback interface with one method, onSessionInvalid, which takes no arguments.
 */
package com.velmenex.sdk;

public interface SessionInvalidListener {
    void onSessionInvalid();
}
