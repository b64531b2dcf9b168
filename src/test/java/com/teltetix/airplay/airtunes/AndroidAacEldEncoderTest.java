/*
 * Checks that AndroidAacEldEncoder feeds PCM to a platform codec, hands the encoded bytes back
 * through its callback, and releases the codec on stop. The registered AAC-ELD encoder turns every
 * two input bytes into one, so the output can be checked byte for byte. A MediaCodec shadow
 * records whether native_release ran.
 */
package com.teltetix.airplay.airtunes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidAacEldEncoderTest.ShadowReleasedMediaCodec.class)
public class AndroidAacEldEncoderTest {
    private static final String CODEC = "test.aac.eld.encoder";

    /** The system's codec, which also tells whether it was released. */
    @Implements(MediaCodec.class)
    public static class ShadowReleasedMediaCodec extends ShadowMediaCodec {
        /**
         * Becomes true when the codec's native release runs; read after stop.
         */
        boolean released;

        @Implementation
        protected void native_release() {
            released = true;
        }
    }

    /** The device's AAC-ELD encoder, as the run offers it: each PCM byte pair comes out as one byte. */
    private static void offerAacEldEncoder() {
        // Advertises 44100 Hz stereo AAC with the ELD profile, matching the encoder built below.
        // The name ties this entry to the converter registered next.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        MediaCodecInfo.CodecProfileLevel eld = new MediaCodecInfo.CodecProfileLevel();
        eld.profile = MediaCodecInfo.CodecProfileLevel.AACObjectELD;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(CODEC).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{eld}).build())
                .build());
        // Input buffers of 64 bytes and output buffers of 32, half the size, as the converter
        // halves the data. It keeps the first byte of each pair and drops the second, so {1,0,2,0}
        // becomes {1,2}. An odd last byte is left unread.
        ShadowMediaCodec.addEncoder(CODEC, new ShadowMediaCodec.CodecConfig(64, 32, (in, out) -> {
            while (in.remaining() >= 2) {
                out.put(in.get());
                in.get();
            }
        }));
    }

    @Test
    public void encodesPcmThroughTheCallbacks() throws Exception {
        offerAacEldEncoder();
        byte[] pcm = {1, 0, 2, 0, 3, 0, 4, 0};
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        AndroidAacEldEncoder encoder = new AndroidAacEldEncoder(44100, 2);
        encoder.setCallback(new IAacEldEncoder.Callback() {
            // Queues the PCM once. Without the flag, every input buffer the codec offers would get
            // the same samples again and the output would repeat.
            boolean queued;

            @Override
            public void onInputBufferAvailable(IAacEldEncoder codec, int index) {
                if (!queued) {
                    queued = true;
                    codec.getInputBuffer(index).put(pcm);
                    codec.queueInputBuffer(index, 0, pcm.length, 0, 0);
                }
            }

            @Override
            public void onOutputBufferAvailable(IAacEldEncoder codec, int index, MediaCodec.BufferInfo info) {
                ByteBuffer out = codec.getOutputBuffer(index);
                // info.size, not the buffer's capacity, gives the number of encoded bytes.
                byte[] bytes = new byte[info.size];
                out.get(bytes);
                encoded.write(bytes, 0, bytes.length);
                // Released so the codec can reuse the buffer for later output.
                codec.releaseOutputBuffer(index, false);
            }

            @Override
            public void onError(IAacEldEncoder codec, MediaCodec.CodecException e) {
            }

            @Override
            public void onOutputFormatChanged(IAacEldEncoder codec, MediaFormat format) {
            }
        });
        // A device's codec takes a callback set after configure; Robolectric's decides at configure.
        ReflectionHelpers.setField(Shadow.extract(ReflectionHelpers.getField(encoder, "codec")), "isAsync", true);
        encoder.start();
        // Runs the callbacks posted to the main looper, which carry the input in and the output
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        encoder.stop();

        // Eight PCM bytes in, every other one out, in order.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, encoded.toByteArray());
        // Read through the codec field after stop; the shadow still holds the flag set by the
        // release.
        assertTrue(((ShadowReleasedMediaCodec) Shadow.extract(ReflectionHelpers.getField(encoder, "codec"))).released);
    }
}
