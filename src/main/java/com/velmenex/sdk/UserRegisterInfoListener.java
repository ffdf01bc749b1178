/*
 * Receives the parsed registration reply, or null on failure or cancellation.
 */
package com.velmenex.sdk;

public interface UserRegisterInfoListener {
    void onGotUserRegisterInfo(UserRegisterInfo info);
}
