package com.teltetix.androidkit.ezcast;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in SDK type: the receiver's message channel. Each message is one text line,
 * "JSONRPC:&lt;version&gt;:&lt;payload&gt;", version 3 for the encrypted command type.
 */
public class MessageApi extends Api {
    public static final int COMMAND_JSONRPC_ENCRYPT = 7;

    public interface ConnectionManager extends com.teltetix.androidkit.ezcast.ConnectionManager {
        void onDisconnect(MessageApi messageApi);
    }

    public interface MessageListener {
        void onReceiveMessage(MessageApi messageApi, String message);
    }

    private final DeviceInfo deviceInfo;
    private final ConnectionManager connectionManager;
    private final MessageListener messageListener;

    MessageApi(DeviceInfo deviceInfo, ConnectionManager connectionManager, MessageListener messageListener) {
        this.deviceInfo = deviceInfo;
        this.connectionManager = connectionManager;
        this.messageListener = messageListener;
    }

    public void connect() {
        open(deviceInfo.getHost(), deviceInfo.getMessagePort());
    }

    public void disconnect() {
        close();
    }

    public void sendJSONRPC(String json) {
        sendLine("JSONRPC:2:" + json);
    }

    public void sendJSONRPC(int commandType, String json) {
        sendLine("JSONRPC:" + (commandType == COMMAND_JSONRPC_ENCRYPT ? 3 : 2) + ":" + json);
    }

    private void sendLine(String line) {
        write(out -> out.write((line + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    protected void onLine(String line) {
        if (messageListener != null) {
            messageListener.onReceiveMessage(this, line);
        }
    }

    @Override
    protected void onConnectionLost(Exception e, boolean wasConnected) {
        if (connectionManager == null) {
            return;
        }
        if (wasConnected) {
            connectionManager.onDisconnect(this);
        } else {
            connectionManager.onConnectionFailed(this, e);
        }
    }
}
