package com.teltetix.androidkit.ezcast;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's API base: one TCP connection to the receiver named by a DeviceInfo.
 * Connecting and writing run in order on one writer thread; a reader thread takes the receiver's
 * lines, and every event reaches the app on the main looper.
 */
public abstract class Api {
    public interface Write {
        void to(DataOutputStream out) throws IOException;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService writer;
    private volatile Socket socket;
    private DataOutputStream out;
    private volatile boolean closedHere;

    protected Api() {
    }

    /** Called on the main looper for each line the receiver sends. */
    protected abstract void onLine(String line);

    /** Called on the main looper when the connection cannot be made or is lost. */
    protected abstract void onConnectionLost(Exception e, boolean wasConnected);

    protected void open(String host, int port) {
        closedHere = false;
        writer = Executors.newSingleThreadExecutor();
        writer.execute(() -> {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), 5000);
                out = new DataOutputStream(s.getOutputStream());
                socket = s;
                Thread reader = new Thread(() -> read(s), getClass().getSimpleName() + "-reader");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                post(() -> onConnectionLost(e, false));
            }
        });
    }

    private void read(Socket s) {
        Exception cause;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                final String received = line;
                post(() -> onLine(received));
            }
            cause = new IOException("Connection closed by the receiver");
        } catch (IOException e) {
            cause = e;
        }
        if (!closedHere) {
            final Exception lost = cause;
            post(() -> onConnectionLost(lost, true));
        }
    }

    protected void write(Write write) {
        if (writer == null || writer.isShutdown()) {
            return;
        }
        writer.execute(() -> {
            if (socket == null) {
                return;
            }
            try {
                write.to(out);
                out.flush();
            } catch (IOException ignored) {
                // The reader reports the lost connection.
            }
        });
    }

    /** Closes after every write already asked for has gone out. */
    protected void close() {
        closedHere = true;
        if (writer == null || writer.isShutdown()) {
            return;
        }
        writer.execute(() -> {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            socket = null;
        });
        writer.shutdown();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
