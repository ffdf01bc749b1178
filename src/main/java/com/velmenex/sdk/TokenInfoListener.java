/*
 * Receives the parsed login reply, or null on failure or cancellation.
 */
package com.velmenex.sdk;

public interface TokenInfoListener {
    void onGotTokenInfo(TokenInfo info);
}
