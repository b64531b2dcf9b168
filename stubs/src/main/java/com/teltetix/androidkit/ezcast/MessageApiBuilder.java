package com.teltetix.androidkit.ezcast;

/**
 * Stand-in SDK type: builds the MessageApi for one receiver.
 */
public class MessageApiBuilder {
    private final DeviceInfo deviceInfo;
    private MessageApi.ConnectionManager connectionManager;
    private MessageApi.MessageListener messageListener;

    public MessageApiBuilder(EzCastSdk sdk, DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public MessageApiBuilder setConnectionManager(MessageApi.ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    public MessageApiBuilder setMessageListener(MessageApi.MessageListener messageListener) {
        this.messageListener = messageListener;
        return this;
    }

    public MessageApi build() {
        return new MessageApi(deviceInfo, connectionManager, messageListener);
    }
}
