/*
 * Base for Robolectric tests of the app. Each test gets a new ReceiverStandIn, and teardown
 * destroys the state and host-control gateway singletons before closing it. await drives the main
 * looper while it polls a condition. awaitMessage and awaitRequest use await to take the
 * receiver's messages one at a time, and json removes the "JSONRPC:<version>:" framing. The static
 * helpers add an H.264 encoder to Robolectric's codec list, attach a projection grant to an intent
 * and push one frame through a capture's encoder.
 */
package com.teltetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.screen.ScreenCapture;
import com.teltetix.standin.ReceiverStandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The app as its Application starts it, beside a receiver stand-in on loopback. */
public abstract class AppTestCase {
    protected ReceiverStandIn receiver;

    @Before
    public void startReceiver() throws Exception {
        receiver = new ReceiverStandIn();
    }

    @After
    public void tearDown() throws Exception {
        // Each gateway is destroyed only when one exists, since getInstance may return null.
        if (StateGateway.getInstance() != null) {
            StateGateway.getInstance().destroy();
        }
        if (HostControlGateway.getInstance() != null) {
            HostControlGateway.getInstance().destroy();
        }
        receiver.close();
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    public static void await(BooleanSupplier condition) {
        // The limit is wall-clock time. The condition is checked after each idle pass, with 10 ms
        // between passes so messages from other threads can arrive. If it never holds, fail throws
        // an AssertionError.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 5 s");
    }

    /**
     * Indexes of receiver messages that awaitMessage has already returned in this test. Two calls
     * with the same text therefore return the first matching message and then the second.
     */
    private final Set<Integer> taken = new HashSet<>();

    protected JSONObject awaitRequest(String method) {
        // Matches compact JSON only, with no space after the colon, as in
        // "method":"common.get_service".
        return awaitMessage("\"method\":\"" + method + "\"");
    }

    /** The first message holding this text that the receiver got and no earlier call returned, as JSON. */
    protected JSONObject awaitMessage(String text) {
        int[] found = {-1};
        // found is an array so the lambda can set it. The index is recorded only after await
        // returns, because a failed wait throws first.
        await(() -> {
            List<String> lines = receiver.getMessages();
            for (int i = 0; i < lines.size(); i++) {
                if (!taken.contains(i) && lines.get(i).contains(text)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        taken.add(found[0]);
        return json(receiver.getMessages().get(found[0]));
    }

    protected static String lastWith(List<String> lines, String text) {
        // Scans from the end, so the latest matching line wins; returns null when none matches.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains(text)) {
                return lines.get(i);
            }
        }
        return null;
    }

    /** The payload of "JSONRPC:&lt;version&gt;:&lt;payload&gt;". */
    protected static JSONObject json(String line) {
        try {
            // The limit of 3 keeps colons inside the payload: "JSONRPC:2:{\"a\":1}" splits into
            // "JSONRPC", "2" and "{\"a\":1}". A line with fewer than two colons throws
            // ArrayIndexOutOfBoundsException, not AssertionError.
            return new JSONObject(line.split(":", 3)[2]);
        } catch (JSONException e) {
            throw new AssertionError(line, e);
        }
    }

    /** The projection grant the system hands back after the user allows capture. */
    public static Intent withProjectionGrant(Intent intent) {
        // A new Binder under the media projection extra, wrapped in the result intent and sent
        // with RESULT_OK.
        Bundle grant = new Bundle();
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        return intent.putExtra(ScreenCapture.KEY_RESULT_CODE, Activity.RESULT_OK)
                .putExtra(ScreenCapture.KEY_RESULT_INTENT, new Intent().putExtras(grant));
    }

    /** The device's H.264 encoder, as the run offers it: sizes up to 1920 on either side. */
    public static void offerAvcEncoderUpTo1920() {
        // Advertises a 1920x1920 AVC format at High profile level 4.2 with surface input. Tests
        // call this before creating the service that picks a size.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).build())
                .build());
    }

    /** Plays the encoder's input surface: one frame in, so the encoder puts it out. */
    public static void encodeFrame(ScreenCapture capture, byte[] frame) {
        // Reads the capture's private encoder field and fills input buffer 0 directly. Idling the
        // main looper then runs the callbacks that pass the output on.
        MediaCodec encoder = ReflectionHelpers.getField(capture, "encoder");
        encoder.getInputBuffer(0).put(frame);
        encoder.queueInputBuffer(0, 0, frame.length, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void receiverSends(String json) throws Exception {
        // Adds the "JSONRPC:2:" framing that json removes, so tests pass only the JSON-RPC object.
        receiver.sendMessage("JSONRPC:2:" + json);
    }
}
