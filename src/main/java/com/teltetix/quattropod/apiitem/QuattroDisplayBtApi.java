/*
 * Adds Bluetooth audio tracking to a display. initBtAudioControl registers for A2DP connection
 * changes and asks the adapter for the A2DP profile proxy; disconnect undoes both before
 * forwarding. Broadcasts are filtered to the receiver's own device by address and turned into
 * StateGateway Bluetooth states. The context kept by init also marks that init ran, so a
 * disconnect without init only forwards.
 */
package com.teltetix.quattropod.apiitem;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.quattropod.bluetooth.BtInfoItem;
import com.teltetix.quattropod.state.StateGateway;

/**
 * A display whose receiver also plays the sound over Bluetooth (A2DP). It keeps StateGateway's
 * BluetoothState in step with the receiver's Bluetooth device connecting and dropping.
 */
public class QuattroDisplayBtApi extends QuattroDisplayApi {
    private final BtInfoItem btInfoItem;
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothProfile a2dp;

    public QuattroDisplayBtApi(DisplayApi displayApi, BtInfoItem btInfoItem) {
        super(displayApi);
        this.btInfoItem = btInfoItem;
    }

    public void initBtAudioControl(Context context, final BluetoothProfile.ServiceListener listener) {
        this.context = context;
        // Registered before the proxy is requested, so connection changes are heard even while the
        // proxy is still binding.
        context.registerReceiver(a2dpReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Stored before the caller's listener runs, so a disconnect made from that
                // callback closes this proxy.
                a2dp = proxy;
                listener.onServiceConnected(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                a2dp = null;
                listener.onServiceDisconnected(profile);
            }
        }, BluetoothProfile.A2DP);
    }

    @Override
    public void disconnect() {
        // context is set only by initBtAudioControl and cleared here, so the receiver is
        // unregistered at most once per init.
        if (context != null) {
            context.unregisterReceiver(a2dpReceiver);
            if (a2dp != null) {
                adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
                a2dp = null;
            }
            context = null;
        }
        super.disconnect();
    }

    private final BroadcastReceiver a2dpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            StateGateway stateGateway = StateGateway.getInstance();
            // Stops when the intent lacks a device or StateGateway does not exist yet. Addresses
            // are compared ignoring case, so a lower-case address from the receiver still matches.
            if (device == null || stateGateway == null || !device.getAddress().equalsIgnoreCase(btInfoItem.address)) {
                return;
            }
            // The connecting and disconnecting states are ignored, so BluetoothState changes only
            // when a connection completes or ends. A missing state extra counts as disconnected.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                stateGateway.setBluetoothState(StateGateway.BluetoothState.CONNECTED);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                stateGateway.setBluetoothState(StateGateway.BluetoothState.DISCONNECTED);
            }
        }
    };
}
