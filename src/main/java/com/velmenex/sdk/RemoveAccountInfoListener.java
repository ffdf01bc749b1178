/*
 * Receives the parsed delete-account reply, or null on failure or cancellation.
 */
package com.velmenex.sdk;

public interface RemoveAccountInfoListener {
    void onGotRemoveAccountInfo(RemoveAccountInfo info);
}
