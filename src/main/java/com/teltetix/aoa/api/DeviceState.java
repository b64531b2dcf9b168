/*
 * Sent to the accessory by Client.sendState under each constant's name.
 */
package com.teltetix.aoa.api;

/**
 * The mirroring state told to the accessory.
 */
public enum DeviceState {
    IDLE,
    MIRROR_ON,
    MIRROR_OFF
}
