/*
 * Frames JSON-RPC requests and H.264 data onto a USB accessory's file descriptor, and reads framed
 * replies on a daemon thread. Each request takes the next id and records its method in
 * waitingReplies. The reader parses JSON frames and posts them to the main looper, where onReply
 * matches the id back to its method; only a get_accessory_info result is acted on, by handing an
 * AccessoryInfo to the config listener. Writes share the instance lock, and closing sets a
 * volatile flag so that later writes and failures are dropped silently.
 */
package com.teltetix.aoa.api.jrpc;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.teltetix.aoa.api.DeviceState;
import com.teltetix.aoa.device.AccessoryInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON-RPC 2.0 with a USB accessory over its file descriptor. Each message is a frame: a type
 * byte (JSON or H264), a length and the bytes. The accessory's replies and any read or write
 * failure reach the app on the main looper.
 */
public class Client {
    /**
     * Frame type bytes; the reader acts only on JSON frames and reads past the payload of any
     * other type.
     */
    public static final byte JSON = 'J';
    public static final byte H264 = 'V';
    public static final String METHOD_GET_ACCESSORY_INFO = "get_accessory_info";
    public static final String METHOD_SET_VIDEO_FORMAT = "set_video_format";
    public static final String METHOD_SET_STATE = "set_state";

    public interface ConfigListener {
        void updateAccessory(AccessoryInfo accessory);
        int getWidth();
        int getHeight();
    }

    public interface OnExceptionListener {
        void onException(Client client, Exception e);
    }

    protected final ConfigListener configListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each request id to its method name. It is guarded by its own monitor because request
     * runs on callers' threads while onReply runs on the main looper.
     */
    private final Map<Integer, String> waitingReplies = new HashMap<>();
    private ParcelFileDescriptor descriptor;
    private DataOutputStream out;
    private OnExceptionListener exceptionListener;
    private int nextId;
    /**
     * Volatile because the reader thread, the main looper and writers all check it without the
     * instance lock.
     */
    private volatile boolean closed;

    /**
     * Starts reading at once. Both streams sit on the same file descriptor, so closing the
     * descriptor ends reads and writes together.
     */
    public Client(ParcelFileDescriptor descriptor, ConfigListener configListener) {
        this.configListener = configListener;
        this.descriptor = descriptor;
        out = new DataOutputStream(new FileOutputStream(descriptor.getFileDescriptor()));
        final DataInputStream in = new DataInputStream(new FileInputStream(descriptor.getFileDescriptor()));
        Thread reader = new Thread(() -> read(in), "accessory-reader");
        // A daemon, so the blocked reader never keeps the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * For subclasses with no descriptor: out and descriptor stay null, so such a subclass has to
     * override writeFrame and close.
     */
    protected Client(ConfigListener configListener) {
        this.configListener = configListener;
    }

    public void setExceptionListener(OnExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /** Asks the accessory for its size and Bluetooth audio device. */
    public void initMirror() {
        request(METHOD_GET_ACCESSORY_INFO, new JSONObject());
    }

    public void sendVideoFormat(int width, int height) {
        try {
            request(METHOD_SET_VIDEO_FORMAT, new JSONObject().put("mime", "video/avc").put("width", width).put("height", height));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendState(DeviceState state) {
        try {
            request(METHOD_SET_STATE, new JSONObject().put("state", state.name()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendH264Data(byte[] data) {
        writeFrame(H264, data);
    }

    public void close() {
        // Set before closing, so the IOException this causes on the reader thread is swallowed by
        // fail instead of being reported.
        closed = true;
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The id is recorded before the frame is written, so a reply can never arrive for an id that
     * is not yet recorded. Example: the fourth request, set_state MIRROR_ON, goes out as a JSON
     * object holding jsonrpc 2.0, method set_state, params {state: MIRROR_ON} and id 3.
     */
    private void request(String method, JSONObject params) {
        int id;
        synchronized (waitingReplies) {
            id = nextId++;
            waitingReplies.put(id, method);
        }
        try {
            JSONObject message = new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).put("id", id);
            writeFrame(JSON, message.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One type byte, then a four-byte big-endian length, then the payload, so a 5-byte JSON
     * payload takes 10 bytes. It is synchronized so that frames from different threads never
     * interleave. After close the frame is dropped silently.
     */
    protected synchronized void writeFrame(byte type, byte[] payload) {
        if (closed) {
            return;
        }
        try {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Runs on the reader thread until closed is set or the stream fails. readFully blocks until
     * the whole declared payload has arrived, and any read or parse error ends the loop and goes
     * to fail.
     */
    private void read(DataInputStream in) {
        try {
            while (!closed) {
                byte type = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == JSON) {
                    JSONObject reply = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                    // Posted so that onReply and the config listener always run on the main
                    // looper.
                    mainHandler.post(() -> onReply(reply));
                }
            }
        } catch (IOException | JSONException e) {
            fail(e);
        }
    }

    private void onReply(JSONObject reply) {
        String method;
        synchronized (waitingReplies) {
            // Ids start at 0, so the -1 used for a reply with no id matches no pending request. A
            // matched id is removed whatever the reply holds.
            method = waitingReplies.remove(reply.optInt("id", -1));
        }
        JSONObject result = reply.optJSONObject("result");
        // Replies to other methods, unknown ids and replies without a result object are discarded
        // here.
        if (METHOD_GET_ACCESSORY_INFO.equals(method) && result != null) {
            // An absent or empty device name becomes null in AccessoryInfo, and a missing width or
            // height becomes 0 through optInt.
            String btAudioDevice = result.optString("bt_audio_device", "");
            configListener.updateAccessory(new AccessoryInfo(result.optInt("width"), result.optInt("height"),
                    btAudioDevice.isEmpty() ? null : btAudioDevice));
        }
    }

    /**
     * Checked twice: once here on the failing thread, and again on the main looper in case close
     * ran between posting and running. The listener is read when the post runs, so a listener set
     * after the failure still hears it.
     */
    private void fail(Exception e) {
        if (closed) {
            return;
        }
        mainHandler.post(() -> {
            if (exceptionListener != null && !closed) {
                exceptionListener.onException(this, e);
            }
        });
    }
}
