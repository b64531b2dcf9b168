package com.teltetix.androidkit.ezcast;

/**
 * Stand-in SDK type: told when an API cannot reach its receiver or loses it.
 */
public interface ConnectionManager {
    void onConnectionFailed(Api api, Exception e);
}
