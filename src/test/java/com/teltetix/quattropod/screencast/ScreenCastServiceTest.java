/*
 * Runs ScreenCastService under Robolectric with a start intent carrying the test receiver's device
 * info and a projection grant, then checks the capture size, wake lock, foreground notification,
 * overlay service and what reaches the receiver as frames and commands. StateGateway is the same
 * singleton the service uses, so the tests move its mirror and Bluetooth states and see frames
 * forwarded or held back accordingly. The private screenCapture and tryStartAudioThread fields are
 * read by reflection to tell whether a capture or an audio retry loop is still running. The last
 * test drives FloatSignalWindow on its own.
 */
package com.teltetix.quattropod.screencast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.view.Display;

import com.teltetix.AppTestCase;
import com.teltetix.R;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.screen.FloatSignalWindow;
import com.teltetix.screen.ScreenCapture;
import com.teltetix.util.DebugUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScreenCastServiceTest extends AppTestCase {
    private static final String BT_ADDRESS = "00:11:22:AA:BB:CC";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StateGateway state = StateGateway.getInstance();
    private ServiceController<ScreenCastService> controller;
    private ScreenCastService service;

    @Before
    public void createService() {
        // create() runs only onCreate; nothing casts until start delivers a start command.
        controller = Robolectric.buildService(ScreenCastService.class).create();
        service = controller.get();
    }

    private void start(Intent intent) {
        // startCommand(0, 1) passes the intent to onStartCommand with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private Intent startIntent() {
        return withProjectionGrant(new Intent(ScreenCastService.ACTION_START_SCREENCAST)
                .putExtra(ScreenCastService.KEY_SCREENCAST_DEVICE_INFO, receiver.getDeviceInfo(null)));
    }

    private ScreenCapture capture() {
        // Null once the cast has ended, which the stop tests use to see that the capture was
        // released.
        return ReflectionHelpers.getField(service, "screenCapture");
    }

    private Point captureSize() {
        // Finds the capture's virtual display by name and returns its real size, or null when no
        // such display exists.
        for (Display display : ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if (ScreenCapture.VIRTUAL_DISPLAY_NAME.equals(display.getName())) {
                Point size = new Point();
                display.getRealSize(size);
                return size;
            }
        }
        return null;
    }

    @Test
    public void startCastsToTheReceiverOnlyWhileMirroring() {
        start(startIntent());
        assertEquals(StateGateway.MirrorState.MIRROR, state.getMirrorState());
        // With the default encoder the capture is 720 by 1280, in portrait.
        assertEquals(new Point(720, 1280), captureSize());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Starting the cast also starts the FloatSignalWindow overlay service.
        assertEquals(FloatSignalWindow.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's first action carries the stop-from-notification intent.
        assertEquals(ScreenCastService.ACTION_STOP_SCREENCAST_FROM_NOTIFICATION,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        // The first frame goes out because the state is MIRROR.
        encodeFrame(capture(), new byte[]{0, 0, 0, 1, 0x65});
        await(() -> receiver.getFrames().size() == 1);
        // While the wait answer is pending, the 0x41 frame is not forwarded; after allow, the 0x42
        // frame becomes the second and last frame received.
        state.onWaitRequestStreamResponse("wait");
        encodeFrame(capture(), new byte[]{0, 0, 0, 1, 0x41});
        state.onWaitRequestStreamResponse("allow");
        encodeFrame(capture(), new byte[]{0, 0, 0, 1, 0x42});
        await(() -> receiver.getFrames().size() == 2);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x42}, receiver.getFrames().get(1));
        // Only one start command reaches the receiver across these state changes.
        assertEquals(Arrays.asList("start"), receiver.getCommands());
    }

    @Test
    public void theNotificationsStopEndsTheCast() {
        start(startIntent());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent of the notification action is fed back as a start command, as tapping
        // the action would.
        start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertNull(capture());
        assertEquals(StateGateway.MirrorState.IDLE, state.getMirrorState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(FloatSignalWindow.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The receiver gets start, stop and audio_stop, in that order.
        await(() -> receiver.getCommands().equals(Arrays.asList("start", "stop", "audio_stop")));
        // A rotation after the cast has ended restarts nothing.
        service.onConfigurationChanged(landscape());
    }

    @Test
    public void audioIsRetriedEverySevenSecondsUntilConnectedOrFiveTries() {
        // BLUETOOTH_CONNECT is granted, and an A2DP profile proxy that answers every call with
        // null is installed for the service to obtain.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, (BluetoothProfile)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BluetoothProfile.class}, (p, m, a) -> null));
        // The Bluetooth address and the a2dp type come as extras of the cast start; a separate
        // ACTION_START_AUDIO_SCREENCAST begins the attempts.
        start(startIntent().putExtra(ScreenCastService.KEY_SCREENCAST_BT_AUDIO_ADDRESS, BT_ADDRESS)
                .putStringArrayListExtra(ScreenCastService.KEY_SCREENCAST_BT_AUDIO_TYPE, new ArrayList<>(Arrays.asList("a2dp"))));
        start(new Intent(ScreenCastService.ACTION_START_AUDIO_SCREENCAST));
        awaitAudioStarts(1);
        // Each 7-second step of the Robolectric clock triggers one more audio_start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        awaitAudioStarts(2);
        // A connected A2DP broadcast for this address sets the Bluetooth state to CONNECTED; the
        // next 7-second tick then ends the retry thread without another try, so the count stays 2.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS))
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        await(() -> state.getBluetoothState() == StateGateway.BluetoothState.CONNECTED);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        await(() -> ReflectionHelpers.getField(service, "tryStartAudioThread") == null);
        assertEquals(2, audioStarts());

        // After a disconnect, a new audio start makes five more tries, counts 3 through 7 with a
        // tick between each, and then the thread ends by itself: 2 earlier plus 5 gives 7.
        state.setBluetoothState(StateGateway.BluetoothState.DISCONNECTED);
        start(new Intent(ScreenCastService.ACTION_START_AUDIO_SCREENCAST));
        for (int i = 3; i <= 7; i++) {
            awaitAudioStarts(i);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        }
        await(() -> ReflectionHelpers.getField(service, "tryStartAudioThread") == null);
        assertEquals(7, audioStarts());
    }

    private long audioStarts() {
        return receiver.getCommands().stream().filter("audio_start"::equals).count();
    }

    private void awaitAudioStarts(int count) {
        await(() -> audioStarts() == count);
    }

    @Test
    public void receiverEventsStopErrorAndResize() throws Exception {
        start(startIntent());
        AtomicInteger errors = new AtomicInteger();
        // The error callback counts display errors announced through StateGateway.
        state.setErrorCallback(errors::incrementAndGet);
        encodeFrame(capture(), new byte[]{0, 0, 0, 1, 0x65});

        // This display event halves the capture from 720x1280 to 540x960, and a second frame
        // reaches the receiver.
        receiver.sendDisplayEvent("position 2 1");
        await(() -> new Point(540, 960).equals(captureSize()));
        await(() -> receiver.getFrames().size() == 2);
        // A landscape configuration swaps width and height: 540x960 becomes 960x540.
        service.onConfigurationChanged(landscape());
        assertEquals(new Point(960, 540), captureSize());

        // A disconnect event reaches the error callback once.
        receiver.sendDisplayEvent("disconnect");
        await(() -> errors.get() == 1);
        // Mirroring is entered again so the stop below has a running cast to end in IDLE.
        state.setMirrorStart(null);
        // The stop event releases the capture and the wake lock and stops the overlay service.
        receiver.sendDisplayEvent("stop");
        await(() -> capture() == null);
        assertEquals(StateGateway.MirrorState.IDLE, state.getMirrorState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(FloatSignalWindow.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static Configuration landscape() {
        // Only the orientation is set; every other field keeps its Configuration default.
        Configuration configuration = new Configuration();
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return configuration;
    }

    @Test
    public void a1080pEncoderGivesFullHdCapture() {
        // When an AVC encoder supports up to 1920, the capture is 1080x1920 instead of 720x1280.
        offerAvcEncoderUpTo1920();
        start(startIntent());
        assertEquals(new Point(1080, 1920), captureSize());
    }

    @Test
    public void aDebugRecordingDumpsTheStream() throws Exception {
        // commit writes the flag synchronously, so the service sees it when the cast starts.
        app.getSharedPreferences(DebugUtil.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(DebugUtil.KEY_RECORD_SCREEN, true).commit();
        start(startIntent());
        encodeFrame(capture(), new byte[]{0, 0, 0, 1, 0x65});
        start(new Intent(ScreenCastService.ACTION_STOP_SCREENCAST));
        // The dump is read after the stop: one file under testscreencapture in external storage,
        // named with the capture size and holding the encoded bytes exactly as given.
        File[] dumps = new File(Environment.getExternalStorageDirectory(), "testscreencapture").listFiles();
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].getName().endsWith("_720_1280.h264"));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, Files.readAllBytes(dumps[0].toPath()));
    }

    @Test
    public void theOverlayAnimatesWhileStartedAndGoesOnDestroy() {
        // create() alone adds one view to the window manager; the animation runs only after a
        // start command, and the view is removed on destroy.
        ServiceController<FloatSignalWindow> overlay = Robolectric.buildService(FloatSignalWindow.class).create();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windowManager.getViews().size());
        AnimationDrawable animation = (AnimationDrawable) windowManager.getViews().get(0)
                .findViewById(R.id.float_signal_animation).getBackground();
        assertFalse(animation.isRunning());
        overlay.startCommand(0, 1);
        assertTrue(animation.isRunning());
        overlay.destroy();
        assertTrue(windowManager.getViews().isEmpty());
    }
}
