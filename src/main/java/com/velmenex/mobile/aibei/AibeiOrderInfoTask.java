/*
 * Extends OrderInfoTask with a signParams map; setSignParams keeps the caller's map itself, not a
 * copy, and the getter returns it.
 */
package com.velmenex.mobile.aibei;

import com.velmenex.mobile.util.OrderInfoTask;

import java.util.Map;

public class AibeiOrderInfoTask extends OrderInfoTask {

    private Map<String, String> signParams;

    public static AibeiOrderInfoTask newInstance() {
        return new AibeiOrderInfoTask();
    }

    public void setSignParams(Map<String, String> signParams) {
        this.signParams = signParams;
    }

    public Map<String, String> getSignParams() {
        return signParams;
    }
}
