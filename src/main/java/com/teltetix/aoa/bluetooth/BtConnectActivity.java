/*
 * Shows which Bluetooth audio device the current accessory named, with one button that opens the
 * system Bluetooth settings and closes this screen.
 */
package com.teltetix.aoa.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.teltetix.R;
import com.teltetix.aoa.device.AccessoryInfo;
import com.teltetix.aoa.device.DeviceControllerManager;

/**
 * Names the accessory's Bluetooth audio device and takes the user to Bluetooth settings to
 * connect it.
 */
public class BtConnectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_connect);
        AccessoryInfo accessoryInfo = DeviceControllerManager.getInstance().getAccessoryInfo();
        // Falls back to an empty name when no accessory info has arrived yet or the accessory
        // named no device, so the format string always gets its argument.
        String device = accessoryInfo != null && accessoryInfo.getBtAudioDevice() != null ? accessoryInfo.getBtAudioDevice() : "";
        ((TextView) findViewById(R.id.bt_connect_message)).setText(getString(R.string.bt_connect_message, device));
        findViewById(R.id.bt_connect_button).setOnClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            // Finishing here keeps this screen off the back stack, so leaving the settings does
            // not return to it.
            finish();
        });
    }
}
