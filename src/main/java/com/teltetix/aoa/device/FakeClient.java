package com.teltetix.aoa.device;

import com.teltetix.aoa.api.jrpc.Client;

/**
 * The client for a mirror test with no accessory: it reports the size the service offers as the
 * accessory's, and takes whatever is sent without passing it anywhere.
 */
class FakeClient extends Client {
    FakeClient(ConfigListener configListener) {
        super(configListener);
    }

    @Override
    public void initMirror() {
        configListener.updateAccessory(new AccessoryInfo(configListener.getWidth(), configListener.getHeight(), null));
    }

    @Override
    protected void writeFrame(byte type, byte[] payload) {
    }

    @Override
    public void close() {
    }
}
