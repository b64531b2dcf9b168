package com.teltetix.androidkit.ezcast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in SDK type: the receiver's display channel. The sender writes frames (a type byte, a
 * length, the bytes): COMMAND frames hold a word such as "start", VIDEO frames one H.264 buffer.
 * The receiver writes event lines: "start &lt;split&gt; &lt;index&gt;", "stop", "disconnect",
 * "position &lt;split&gt; &lt;position&gt;" and "role host|guest", each handed to the DisplayListener.
 */
public class DisplayApi extends Api {
    public static final byte COMMAND = 'C';
    public static final byte VIDEO = 'V';

    public enum Role {
        HOST,
        GUEST
    }

    public interface DisplayListener {
        void remoteRequestToStartDisplaying(DisplayApi displayApi, int currentSplitCount, int newIndex);
        void remoteRequestToStopDisplaying(DisplayApi displayApi);
        void remoteRequestToDisconnect(DisplayApi displayApi);
        void positionDidChange(DisplayApi displayApi, int currentSplitCount, int nextPosition);
        void roleDidChange(DisplayApi displayApi, Role newRole);
    }

    private DeviceInfo deviceInfo;
    private DisplayListener displayListener;
    private ConnectionManager connectionManager;
    private volatile int splitCount = 1;
    private volatile byte[] lastImage;

    /** For wrappers that hand every call on to a built DisplayApi. */
    protected DisplayApi() {
    }

    DisplayApi(DeviceInfo deviceInfo, DisplayListener displayListener, ConnectionManager connectionManager) {
        this.deviceInfo = deviceInfo;
        this.displayListener = displayListener;
        this.connectionManager = connectionManager;
    }

    public void connect() {
        open(deviceInfo.getHost(), deviceInfo.getDisplayPort());
    }

    public void startDisplaying() {
        command("start");
    }

    public void stopDisplaying() {
        command("stop");
    }

    public void startAudio() {
        command("audio_start");
    }

    public void stopAudio() {
        command("audio_stop");
    }

    public void disconnect() {
        close();
    }

    public int getSplitCount() {
        return splitCount;
    }

    public void sendH264EncodedScreenData(byte[] data, int offset, int size) {
        byte[] frame = Arrays.copyOfRange(data, offset, offset + size);
        lastImage = frame;
        write(out -> frame(out, VIDEO, frame));
    }

    public void resendLastImage() {
        byte[] frame = lastImage;
        if (frame != null) {
            write(out -> frame(out, VIDEO, frame));
        }
    }

    private void command(String word) {
        write(out -> frame(out, COMMAND, word.getBytes(StandardCharsets.UTF_8)));
    }

    private static void frame(DataOutputStream out, byte type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
    }

    @Override
    protected void onLine(String line) {
        String[] words = line.trim().split("\\s+");
        if (displayListener == null) {
            return;
        }
        switch (words[0]) {
            case "start":
                splitCount = Integer.parseInt(words[1]);
                displayListener.remoteRequestToStartDisplaying(this, splitCount, Integer.parseInt(words[2]));
                break;
            case "stop":
                displayListener.remoteRequestToStopDisplaying(this);
                break;
            case "disconnect":
                displayListener.remoteRequestToDisconnect(this);
                break;
            case "position":
                splitCount = Integer.parseInt(words[1]);
                displayListener.positionDidChange(this, splitCount, Integer.parseInt(words[2]));
                break;
            case "role":
                displayListener.roleDidChange(this, "host".equals(words[1]) ? Role.HOST : Role.GUEST);
                break;
        }
    }

    @Override
    protected void onConnectionLost(Exception e, boolean wasConnected) {
        if (connectionManager != null) {
            connectionManager.onConnectionFailed(this, e);
        }
    }
}
