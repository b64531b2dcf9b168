package com.teltetix.androidkit.ezcast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in SDK type: a receiver as found on the network, with its address, its message and
 * display ports and the parameters it announces (such as "passcode").
 */
public class DeviceInfo implements Parcelable {
    private final String ipAddress;
    private final int messagePort;
    private final int displayPort;
    private final Bundle parameters;

    public DeviceInfo(String ipAddress, int messagePort, int displayPort, Bundle parameters) {
        this.ipAddress = ipAddress;
        this.messagePort = messagePort;
        this.displayPort = displayPort;
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public InetAddress getIpAddress() throws UnknownHostException {
        return InetAddress.getByName(ipAddress);
    }

    public String getParameter(String key) {
        return parameters.getString(key);
    }

    String getHost() {
        return ipAddress;
    }

    int getMessagePort() {
        return messagePort;
    }

    int getDisplayPort() {
        return displayPort;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ipAddress);
        dest.writeInt(messagePort);
        dest.writeInt(displayPort);
        dest.writeBundle(parameters);
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in.readString(), in.readInt(), in.readInt(), in.readBundle(DeviceInfo.class.getClassLoader()));
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
