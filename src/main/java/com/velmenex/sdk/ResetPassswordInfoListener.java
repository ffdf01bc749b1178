/*
 * Receives the parsed forgot-password reply, or null on failure or cancellation.
 */
package com.velmenex.sdk;

public interface ResetPassswordInfoListener {
    void onGotResetPasswordInfo(ResetPasswordInfo info);
}
