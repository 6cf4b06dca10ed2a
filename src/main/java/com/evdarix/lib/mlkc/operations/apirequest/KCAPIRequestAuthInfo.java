/*
 * Holds the two optional values of a request's auth block, filled by the constructor; either may
 * be null.
 */
package com.evdarix.lib.mlkc.operations.apirequest;

import androidx.annotation.Nullable;

/**
 * The "auth" block of API v4 requests: basic auth and business mid.
 */
public class KCAPIRequestAuthInfo {

    @Nullable
    public String basicAuth;

    @Nullable
    public String businessMid;

    public KCAPIRequestAuthInfo(@Nullable String basicAuth, @Nullable String businessMid) {
        this.basicAuth = basicAuth;
        this.businessMid = businessMid;
    }
}
