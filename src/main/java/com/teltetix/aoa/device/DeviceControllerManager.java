/*
 * Process-wide holder of the single accessory Client. Creating a client always releases the old
 * one, clears queued video and asks the accessory for its info. The caller's listener is wrapped
 * so that every accessory report is stored here before the caller hears it. H.264 frames wait in a
 * queue that drains only after the video format has been sent, and turning mirroring on resets
 * that flag and resends the format first. All public methods share the instance lock.
 */
package com.teltetix.aoa.device;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.teltetix.aoa.api.DeviceState;
import com.teltetix.aoa.api.jrpc.Client;

import java.util.ArrayDeque;

/**
 * The one accessory connection: its client, what the accessory said of itself, and the H.264
 * frames, which wait until the video format has been sent and then go out in order.
 */
public class DeviceControllerManager {
    private static final DeviceControllerManager instance = new DeviceControllerManager();

    private final ArrayDeque<byte[]> h264Queue = new ArrayDeque<>();
    private Client client;
    private Client.ConfigListener configListener;
    private AccessoryInfo accessoryInfo;
    private DeviceState state = DeviceState.IDLE;
    private boolean videoFormatSent;

    public static DeviceControllerManager getInstance() {
        return instance;
    }

    /**
     * Opens the accessory through UsbManager and starts a real client on the returned descriptor.
     */
    public synchronized Client createClient(Context context, Client.ConfigListener listener, UsbAccessory accessory) {
        ParcelFileDescriptor descriptor = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openAccessory(accessory);
        return start(new Client(descriptor, keepAccessoryInfo(listener)), listener);
    }

    public synchronized Client createFakeClient(Context context, Client.ConfigListener listener) {
        return start(new FakeClient(keepAccessoryInfo(listener)), listener);
    }

    /**
     * The old client is closed before the new one is stored. initMirror runs last, once both
     * client and configListener are set.
     */
    private Client start(Client newClient, Client.ConfigListener listener) {
        releaseClient();
        client = newClient;
        configListener = listener;
        client.initMirror();
        return client;
    }

    /**
     * Only updateAccessory adds anything; the width and height calls pass straight through to the
     * caller's listener.
     */
    private Client.ConfigListener keepAccessoryInfo(final Client.ConfigListener listener) {
        return new Client.ConfigListener() {
            @Override
            public void updateAccessory(AccessoryInfo accessory) {
                setAccessoryInfo(accessory);
                listener.updateAccessory(accessory);
            }

            @Override
            public int getWidth() {
                return listener.getWidth();
            }

            @Override
            public int getHeight() {
                return listener.getHeight();
            }
        };
    }

    public synchronized void releaseClient() {
        if (client != null) {
            client.close();
            client = null;
        }
        // Reset even when there is no client, so the next client starts with an empty queue and
        // has to send its format again.
        videoFormatSent = false;
        h264Queue.clear();
    }

    public synchronized AccessoryInfo getAccessoryInfo() {
        return accessoryInfo;
    }

    public synchronized void setAccessoryInfo(AccessoryInfo accessoryInfo) {
        this.accessoryInfo = accessoryInfo;
    }

    /** Told to the accessory; each time mirroring turns on, the video format goes first. */
    public synchronized void setState(DeviceState state) {
        // The state is stored even without a client, but only a live client is told.
        this.state = state;
        if (client == null) {
            return;
        }
        client.sendState(state);
        // Example: setState(MIRROR_ON) sends set_state, then set_video_format with the listener's
        // size, then every queued frame. MIRROR_OFF sends only set_state and leaves
        // videoFormatSent unchanged.
        if (state == DeviceState.MIRROR_ON) {
            resetVideoFormat();
            sendVideoFormatToServer();
        }
    }

    public synchronized void resetVideoFormat() {
        videoFormatSent = false;
    }

    /** Sends the size the service captures at, then every frame that waited for it. */
    public synchronized void sendVideoFormatToServer() {
        if (client == null) {
            return;
        }
        // The size comes from the caller's listener at the moment of the call, not from the size
        // the accessory reported.
        client.sendVideoFormat(configListener.getWidth(), configListener.getHeight());
        videoFormatSent = true;
        dequeueH264Data();
    }

    public synchronized boolean isVideoFormatSent() {
        return videoFormatSent;
    }

    /**
     * Only queues the frame; nothing is sent until dequeueH264Data or sendVideoFormatToServer
     * runs.
     */
    public synchronized void enqueueH264Data(byte[] data) {
        h264Queue.add(data);
    }

    public synchronized void dequeueH264Data() {
        // Stops as soon as the format is unsent or the client is gone, leaving the remaining
        // frames queued in their order.
        while (videoFormatSent && client != null && !h264Queue.isEmpty()) {
            client.sendH264Data(h264Queue.poll());
        }
    }
}
