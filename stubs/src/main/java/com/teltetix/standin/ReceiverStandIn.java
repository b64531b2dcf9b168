package com.teltetix.standin;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wireless display receiver (a device): it listens on loopback for the message
 * and display connections, records every message line, display command and H.264 frame that
 * arrives, and sends only the lines its caller hands it.
 */
public class ReceiverStandIn implements Closeable {
    private final ServerSocket messageServer;
    private final ServerSocket displayServer;
    private final List<String> messages = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private volatile Socket messageSocket;
    private volatile Socket displaySocket;

    public ReceiverStandIn() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        messageServer = new ServerSocket(0, 4, loopback);
        displayServer = new ServerSocket(0, 4, loopback);
        accept(messageServer, true);
        accept(displayServer, false);
    }

    public DeviceInfo getDeviceInfo(Bundle parameters) {
        return new DeviceInfo(InetAddress.getLoopbackAddress().getHostAddress(), messageServer.getLocalPort(), displayServer.getLocalPort(), parameters);
    }

    private void accept(ServerSocket server, boolean messageChannel) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    if (messageChannel) {
                        messageSocket = socket;
                        start(() -> readMessages(socket));
                    } else {
                        displaySocket = socket;
                        start(() -> readDisplay(socket));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void readMessages(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                record(messages, line);
            }
        } catch (IOException ignored) {
        }
    }

    private void readDisplay(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte type = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == DisplayApi.VIDEO) {
                    record(frames, payload);
                } else {
                    record(commands, new String(payload, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException ignored) {
        }
    }

    private synchronized <T> void record(List<T> list, T item) {
        list.add(item);
        notifyAll();
    }

    /** Sends one line on the message connection, such as "JSONRPC:2:{...}". */
    public void sendMessage(String line) throws IOException {
        send(awaitSocket(true), line);
    }

    /** Sends one event line on the display connection, such as "position 2 1". */
    public void sendDisplayEvent(String line) throws IOException {
        send(awaitSocket(false), line);
    }

    private static void send(Socket socket, String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Closes the message connection, as a receiver that goes away does. */
    public void dropMessageConnection() throws IOException {
        awaitSocket(true).close();
    }

    private Socket awaitSocket(boolean messageChannel) throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Socket socket = messageChannel ? messageSocket : displaySocket;
            if (socket != null) {
                return socket;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("No sender connected");
    }

    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public synchronized List<byte[]> getFrames() {
        return new ArrayList<>(frames);
    }

    @Override
    public void close() throws IOException {
        messageServer.close();
        displayServer.close();
        for (Socket socket : new Socket[]{messageSocket, displaySocket}) {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
