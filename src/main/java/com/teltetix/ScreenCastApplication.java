/*
 * At process start, constructs the host-control gateway and then the state gateway, and keeps
 * neither object, so any later access to them goes through the gateways themselves.
 */
package com.teltetix;

import android.app.Application;

import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.state.StateGateway;

/**
 * Creates the host-control gateway and then the sender state, which hooks itself to host control
 * only when the gateway already exists.
 */
public class ScreenCastApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new HostControlGateway();
        new StateGateway();
    }
}
