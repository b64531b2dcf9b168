package com.teltetix.androidkit.ezcast;

/**
 * Stand-in for the receiver maker's SDK entry point (not a served package): the shared instance
 * that the API builders take.
 */
public class EzCastSdk {
    private static final EzCastSdk sharedSdk = new EzCastSdk();

    private EzCastSdk() {
    }

    public static EzCastSdk getSharedSdk() {
        return sharedSdk;
    }
}
