/*
 * Wraps a DisplayApi: each display call is forwarded unchanged to the wrapped instance, and the
 * DisplayListener callbacks are empty hooks. Subclasses such as the Bluetooth display override
 * disconnect to add their own teardown and then call up to this forwarding.
 */
package com.teltetix.quattropod.apiitem;

import com.teltetix.androidkit.ezcast.DisplayApi;

/**
 * The display connection the screen-cast service works with: it hands every call on to the
 * DisplayApi built for the receiver, and hears that receiver's events first. The plain display
 * has nothing to add to them; a subclass may.
 */
public class QuattroDisplayApi extends DisplayApi implements DisplayApi.DisplayListener {
    /**
     * The wrapped connection that every forwarded call reaches.
     */
    protected final DisplayApi displayApi;

    public QuattroDisplayApi(DisplayApi displayApi) {
        this.displayApi = displayApi;
    }

    @Override
    public void connect() {
        displayApi.connect();
    }

    @Override
    public void startDisplaying() {
        displayApi.startDisplaying();
    }

    @Override
    public void stopDisplaying() {
        displayApi.stopDisplaying();
    }

    @Override
    public void sendH264EncodedScreenData(byte[] data, int offset, int size) {
        displayApi.sendH264EncodedScreenData(data, offset, size);
    }

    @Override
    public void resendLastImage() {
        displayApi.resendLastImage();
    }

    @Override
    public int getSplitCount() {
        return displayApi.getSplitCount();
    }

    @Override
    public void startAudio() {
        displayApi.startAudio();
    }

    @Override
    public void stopAudio() {
        displayApi.stopAudio();
    }

    @Override
    public void disconnect() {
        displayApi.disconnect();
    }

    /**
     * These hooks ignore their events. Their displayApi parameter hides the field, so an override
     * has to use this.displayApi to reach the wrapped connection.
     */
    @Override
    public void remoteRequestToStartDisplaying(DisplayApi displayApi, int currentSplitCount, int newIndex) {
    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
    }

    @Override
    public void remoteRequestToDisconnect(DisplayApi displayApi) {
    }

    @Override
    public void positionDidChange(DisplayApi displayApi, int currentSplitCount, int nextPosition) {
    }

    @Override
    public void roleDidChange(DisplayApi displayApi, Role newRole) {
    }
}
