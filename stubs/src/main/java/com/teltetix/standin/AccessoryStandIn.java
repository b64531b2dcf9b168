package com.teltetix.standin;

import com.teltetix.aoa.api.jrpc.Client;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the USB accessory (a device) at the far end of its file descriptor: it records,
 * in order, each JSON message as its text and each H.264 frame as "H264 [bytes]", and sends only
 * the JSON its caller hands it.
 */
public class AccessoryStandIn implements Closeable {
    private final DataOutputStream out;
    private final List<String> received = new ArrayList<>();
    private final Closeable end;

    public AccessoryStandIn(InputStream in, OutputStream out, Closeable end) {
        this.out = new DataOutputStream(out);
        this.end = end;
        Thread reader = new Thread(() -> read(new DataInputStream(in)), "accessory-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                byte type = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                record(type == Client.H264 ? "H264 " + Arrays.toString(payload) : new String(payload, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
    }

    private synchronized void record(String message) {
        received.add(message);
    }

    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    public synchronized void send(String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        out.writeByte(Client.JSON);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    /** Pulls the cable: the far end closes. */
    @Override
    public void close() throws IOException {
        end.close();
    }
}
