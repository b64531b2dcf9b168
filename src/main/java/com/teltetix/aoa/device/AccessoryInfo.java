/*
 * Immutable holder, built from the get_accessory_info reply or by the fake client. A null
 * btAudioDevice means no device was named.
 */
package com.teltetix.aoa.device;

/**
 * The accessory's display size and the Bluetooth audio device it names, if any.
 */
public class AccessoryInfo {
    /**
     * Zero when the reply lacked the field.
     */
    private final int width;
    private final int height;
    private final String btAudioDevice;

    public AccessoryInfo(int width, int height, String btAudioDevice) {
        this.width = width;
        this.height = height;
        this.btAudioDevice = btAudioDevice;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getBtAudioDevice() {
        return btAudioDevice;
    }
}
