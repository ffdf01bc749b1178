/*
 * Receives a PayTokenInfo; PayTokenInfoTask passes null on failure or cancellation.
 */
package com.velmenex.mobile.aibei;

public interface PayTokenInfoListener {
    void onGotPayTokenInfo(PayTokenInfo payTokenInfo);
}
