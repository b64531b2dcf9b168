package com.teltetix.androidkit.ezcast;

/**
 * Stand-in SDK type: builds the DisplayApi for one receiver.
 */
public class DisplayApiBuilder {
    private final DeviceInfo deviceInfo;
    private DisplayApi.DisplayListener displayListener;
    private ConnectionManager connectionManager;

    public DisplayApiBuilder(EzCastSdk sdk, DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DisplayApiBuilder setDisplayListener(DisplayApi.DisplayListener displayListener) {
        this.displayListener = displayListener;
        return this;
    }

    public DisplayApiBuilder setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    public Api build() {
        return new DisplayApi(deviceInfo, displayListener, connectionManager);
    }
}
