/*
 * Turns a screen-capture consent result into an encoded H.264 stream. The constructor gets the
 * MediaProjection from the result code and data intent. start then creates an encoder from the
 * format that mediaFormatI supplies, points a mirroring virtual display at the encoder's input
 * surface and starts it. The encoder runs asynchronously: its callback copies each output buffer,
 * passes it to the optional media and data callbacks, and releases it. restart swaps in a new
 * encoder but keeps the display, and stopScreenCapture tears down the encoder, display, listener
 * and projection in that order; both share the instance lock.
 */
package com.teltetix.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Captures the screen through the MediaProjection that the intent grants into an H.264 encoder
 * fed by the virtual display "SCREENCAST_VIRTUAL". Every encoded buffer is shown to the media
 * callback and handed as bytes to the data callback before it is released.
 */
public class ScreenCapture {
    /**
     * Extras the caller puts into the intent: the consent's result code and its result data
     * intent.
     */
    public static final String KEY_RESULT_CODE = "actions.service.result.code.key";
    public static final String KEY_RESULT_INTENT = "actions.service.result.intent.key";
    public static final String VIRTUAL_DISPLAY_NAME = "SCREENCAST_VIRTUAL";

    public interface MediaFormatI {
        MediaFormat getMediaFormat();
    }

    public interface DataCallback {
        void dataBufferAvailable(byte[] data, int offset, int size);
    }

    private final MediaFormatI mediaFormatI;
    private final MediaProjection mediaProjection;
    private final DisplayManager displayManager;
    private final int densityDpi;
    private MediaCodec encoder;
    private VirtualDisplay virtualDisplay;

    /**
     * Optional receivers, read each time an event arrives, so they can be set or replaced after
     * capture has started.
     */
    private DataCallback dataCallback;
    private MediaCodec.Callback mediaCallback;
    private VirtualDisplay.Callback virtualCallback;
    private DisplayManager.DisplayListener displayListener;

    public ScreenCapture(Context context, Intent intent, int width, int height, MediaFormatI mediaFormatI) {
        this.mediaFormatI = mediaFormatI;
        MediaProjectionManager projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent data = intent.getParcelableExtra(KEY_RESULT_INTENT);
        // A missing result code is read as RESULT_CANCELED.
        mediaProjection = projectionManager.getMediaProjection(intent.getIntExtra(KEY_RESULT_CODE, Activity.RESULT_CANCELED), data);
        // Android 14 and later refuse a virtual display until a callback is registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // The real display's density, used for the virtual display at every size.
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // Capture starts inside the constructor, before any callback can be set, so output
        // produced before setDataCallback is released without being delivered.
        start(width, height);
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public void setMediaCallback(MediaCodec.Callback mediaCallback) {
        this.mediaCallback = mediaCallback;
    }

    public void setVirtualCallback(VirtualDisplay.Callback virtualCallback) {
        this.virtualCallback = virtualCallback;
    }

    public void setDisplayListener(DisplayManager.DisplayListener displayListener) {
        // Replaces any earlier listener, so at most one is ever registered. With a null handler,
        // events arrive on the calling thread's looper.
        if (this.displayListener != null) {
            displayManager.unregisterDisplayListener(this.displayListener);
        }
        this.displayListener = displayListener;
        displayManager.registerDisplayListener(displayListener, null);
    }

    /** A new encoder at the new size; the virtual display is kept and moved onto its surface. */
    public synchronized void restart(int width, int height) {
        // The old encoder is stopped and released before the display is moved to a new surface.
        // Its late callbacks are then dropped by the codec check in the output callback.
        stopEncoder();
        start(width, height);
    }

    public synchronized void stopScreenCapture() {
        stopEncoder();
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
            displayListener = null;
        }
        // Stopped last. A stopped projection cannot create displays again, so this object is done
        // after this call.
        mediaProjection.stop();
    }

    public void startFloatingSignal(Context context) {
        // The floating signal runs as its own service, apart from capture, and has to be stopped
        // with stopFloatingSignal.
        context.startService(new Intent(context, FloatSignalWindow.class));
    }

    public void stopFloatingSignal(Context context) {
        context.stopService(new Intent(context, FloatSignalWindow.class));
    }

    private void start(int width, int height) {
        // The encoder's output size is whatever this MediaFormat says; width and height only size
        // the virtual display.
        MediaFormat format = mediaFormatI.getMediaFormat();
        try {
            // Takes any encoder for the format's MIME type; an IOException becomes an unchecked
            // error.
            encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException("No encoder for " + format, e);
        }
        // setCallback before configure puts the codec in asynchronous mode, and createInputSurface
        // has to come after configure and before start.
        encoder.setCallback(encoderCallback);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = encoder.createInputSurface();
        // The first run creates the display with AUTO_MIRROR so it copies the default display.
        // Later runs resize it and give it the new encoder's surface.
        if (virtualDisplay == null) {
            virtualDisplay = mediaProjection.createVirtualDisplay(VIRTUAL_DISPLAY_NAME, width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, virtualDisplayCallback, null);
        } else {
            virtualDisplay.resize(width, height, densityDpi);
            virtualDisplay.setSurface(surface);
        }
        // Started only once the display is drawing into its surface.
        encoder.start();
    }

    private void stopEncoder() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    /** The bytes of an encoder's output buffer, copied so that the buffer can be released. */
    public static byte[] copyOutputBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        // duplicate gives its own position and limit, so the codec's buffer state is left as it
        // was. Example: offset 4 and size 100 set the limit to 104 and the position to 4, and
        // exactly 100 bytes are copied.
        ByteBuffer buffer = codec.getOutputBuffer(index).duplicate();
        buffer.limit(info.offset + info.size).position(info.offset);
        byte[] data = new byte[info.size];
        buffer.get(data);
        return data;
    }

    private final MediaCodec.Callback encoderCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            if (mediaCallback != null) {
                mediaCallback.onInputBufferAvailable(codec, index);
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Events still queued for an encoder that a restart or stop has released are dropped.
            if (codec != encoder) {
                return;
            }
            // Copied first so the bytes outlive the buffer, which this method releases after both
            // callbacks. The media callback therefore must not release the index itself.
            byte[] data = copyOutputBuffer(codec, index, info);
            if (mediaCallback != null) {
                mediaCallback.onOutputBufferAvailable(codec, index, info);
            }
            if (dataCallback != null) {
                dataCallback.dataBufferAvailable(data, 0, data.length);
            }
            // false because there is no output surface to render to; the buffer just goes back to
            // the codec.
            codec.releaseOutputBuffer(index, false);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Errors reach only the media callback; nothing here stops or restarts the encoder.
            if (mediaCallback != null) {
                mediaCallback.onError(codec, e);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            if (mediaCallback != null) {
                mediaCallback.onOutputFormatChanged(codec, format);
            }
        }
    };

    /**
     * Given to the display when it is created. virtualCallback is read on each event, so a
     * callback set later still receives them.
     */
    private final VirtualDisplay.Callback virtualDisplayCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
            if (virtualCallback != null) {
                virtualCallback.onPaused();
            }
        }

        @Override
        public void onResumed() {
            if (virtualCallback != null) {
                virtualCallback.onResumed();
            }
        }

        @Override
        public void onStopped() {
            if (virtualCallback != null) {
                virtualCallback.onStopped();
            }
        }
    };
}
