/*
 * Encodes audio to AAC-ELD by wrapping an Android MediaCodec behind IAacEldEncoder. The
 * constructor picks an encoder that matches the requested sample rate, channel count, ELD profile
 * and a fixed 96000 bit rate, then configures it for encoding. Buffer methods pass codec indices
 * straight through, and setCallback adapts MediaCodec events so listeners see this wrapper.
 */
package com.teltetix.airplay.airtunes;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AndroidAacEldEncoder implements IAacEldEncoder {
    private final MediaCodec codec;

    public AndroidAacEldEncoder(int frequency, int channel) throws IOException {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, frequency, channel);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
        // Asks the platform for an encoder whose capabilities match the format built above; its
        // returned name is what the codec is created from.
        String encoderName = mediaCodecList.findEncoderForFormat(mediaFormat);
        codec = MediaCodec.createByCodecName(encoderName);
        // Null surface and null crypto suit plain audio, and the encode flag makes the codec
        // compress rather than decode.
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * The index must be one announced through onInputBufferAvailable.
     */
    public ByteBuffer getInputBuffer(int index) {
        return codec.getInputBuffer(index);
    }

    /**
     * Hands the filled input slot back to the codec; offset and size mark the PCM bytes written
     * into the buffer.
     */
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public ByteBuffer getOutputBuffer(int index) {
        return codec.getOutputBuffer(index);
    }

    /**
     * Returns the output slot to the codec; since no surface was configured, render has nothing to
     * draw to.
     */
    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    @Override
    public void setCallback(Callback callback) {
        // Each event is forwarded with this wrapper in place of the raw MediaCodec, so callback
        // code works only through the interface.
        codec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                callback.onInputBufferAvailable(AndroidAacEldEncoder.this, index);
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
                callback.onOutputBufferAvailable(AndroidAacEldEncoder.this, index, bufferInfo);
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                callback.onError(AndroidAacEldEncoder.this, e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                callback.onOutputFormatChanged(AndroidAacEldEncoder.this, mediaFormat);
            }
        });
    }

    public void start() {
        codec.start();
    }

    /**
     * Stopping also releases the codec. Configure runs only in the constructor, so this instance
     * cannot be started again.
     */
    public void stop() {
        codec.stop();
        codec.release();
    }
}
