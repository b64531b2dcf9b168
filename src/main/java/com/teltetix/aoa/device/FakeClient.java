/*
 * Stands in for the accessory client. initMirror reports a size at once on the calling thread, so
 * updateAccessory runs inside start, before createFakeClient returns. writeFrame and close are
 * empty, so requests, states and frames go nowhere and the unset descriptor is never touched.
 */
package com.teltetix.aoa.device;

import android.content.res.Configuration;

import com.teltetix.aoa.api.jrpc.Client;
import com.teltetix.util.OrientationUtil;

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
        OrientationUtil.rec size = OrientationUtil.getSquare(new OrientationUtil.rec(configListener.getWidth(),
                configListener.getHeight(), Configuration.ORIENTATION_UNDEFINED), Configuration.ORIENTATION_LANDSCAPE);
        configListener.updateAccessory(new AccessoryInfo(size.width, size.height, null));
    }

    @Override
    protected void writeFrame(byte type, byte[] payload) {
    }

    @Override
    public void close() {
    }
}
