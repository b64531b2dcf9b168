/*
 * Built either from plain values or from the receiver's JSON, and type is never null. In the JSON
 * form a missing address becomes an empty string, a missing type array leaves the list empty, and
 * non-string entries are converted by optString.
 */
package com.teltetix.quattropod.bluetooth;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The receiver's Bluetooth audio device: its address and the profiles it offers (such as "a2dp").
 */
public class BtInfoItem {
    public String address;
    public ArrayList<String> type;

    public BtInfoItem(String address, ArrayList<String> type) {
        this.address = address;
        this.type = type != null ? type : new ArrayList<>();
    }

    /** From the bluetooth_device object of the device description reply. */
    public BtInfoItem(JSONObject btDevice) {
        this(btDevice.optString("address"), null);
        JSONArray types = btDevice.optJSONArray("type");
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                type.add(types.optString(i));
            }
        }
    }
}
