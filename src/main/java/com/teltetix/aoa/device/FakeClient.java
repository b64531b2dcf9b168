package com.teltetix.aoa.device;

import com.teltetix.aoa.api.jrpc.Client;

/**
 * The client for a mirror test with no accessory: it reports the size the service offers as the
 * accessory's, unturned as an accessory reports it (the longer side as the width), and takes
 * whatever is sent without passing it anywhere.
 */
class FakeClient extends Client {
    FakeClient(ConfigListener configListener) {
        super(configListener);
    }

    @Override
    public void initMirror() {
        int width = configListener.getWidth();
        int height = configListener.getHeight();
        configListener.updateAccessory(new AccessoryInfo(Math.max(width, height), Math.min(width, height), null));
    }

    @Override
    protected void writeFrame(byte type, byte[] payload) {
    }

    @Override
    public void close() {
    }
}
