/*
 * Describes an asynchronous encoder whose buffers are addressed by index: callbacks announce free
 * input slots and ready output slots, and the caller fills and queues input, then reads and
 * releases output.
 */
package com.teltetix.airplay.airtunes;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface IAacEldEncoder {
    public ByteBuffer getInputBuffer(int index);
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);
    public ByteBuffer getOutputBuffer(int index);
    public void releaseOutputBuffer(int index, boolean render);
    public void setCallback(Callback callback);
    public void start();
    public void stop();
    /**
     * Every callback receives the encoder itself, so one handler can act on the encoder that
     * raised the event.
     */
    public static abstract class Callback {
        public abstract void onInputBufferAvailable(IAacEldEncoder codec, int index);
        public abstract void onOutputBufferAvailable(IAacEldEncoder codec, int index, MediaCodec.BufferInfo info);
        public abstract void onError(IAacEldEncoder codec, MediaCodec.CodecException e);
        public abstract void onOutputFormatChanged(IAacEldEncoder codec, MediaFormat format);
    }
}
