/*
 * Tests UsbAccessoryMirrorService against an accessory reached over loopback. The UsbManager
 * shadow opens a socket pair and gives the service one end as the accessory descriptor, while an
 * AccessoryStandIn reads and writes the other end. initWithAccessory runs the info handshake and
 * startMirror adds a projection grant. Private fields of the service and its ScreenCapture are
 * read by reflection to check the size, the capture and the client. Each test starts with a
 * service created after an H.264 encoder is offered, and ends by clearing the manager singleton
 * and the accessory.
 */
package com.teltetix.aoa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.widget.TextView;

import com.teltetix.AppTestCase;
import com.teltetix.R;
import com.teltetix.aoa.api.DeviceState;
import com.teltetix.aoa.bluetooth.BtConnectActivity;
import com.teltetix.aoa.device.AccessoryInfo;
import com.teltetix.aoa.device.DeviceControllerManager;
import com.teltetix.aoa.helper.PreferenceHelper;
import com.teltetix.screen.ScreenCapture;
import com.teltetix.standin.AccessoryStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbAccessoryMirrorServiceTest.ShadowAccessoryUsbManager.class)
public class UsbAccessoryMirrorServiceTest extends AppTestCase {
    /**
     * The accessory's answer to get_accessory_info: a 1280x720 display and the Bluetooth audio
     * device name that the prompt must show.
     */
    private static final String INFO = "{\"width\":1280,\"height\":720,\"bt_audio_device\":\"Car Audio\"}";
    /**
     * Static because the shadow's openAccessory sets it. It stays null until the service opens an
     * accessory.
     */
    private static AccessoryStandIn accessory;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceControllerManager manager = DeviceControllerManager.getInstance();
    private final UsbAccessory usbAccessory = new UsbAccessory("Maker", "Display", "Car display", "1", null, "1");
    private ServiceController<UsbAccessoryMirrorService> controller;
    private UsbAccessoryMirrorService service;

    /** The system's side of openAccessory: a descriptor whose far end is the accessory stand-in. */
    @Implements(UsbManager.class)
    public static class ShadowAccessoryUsbManager extends ShadowUsbManager {
        @Override
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory usbAccessory) {
            // An ephemeral loopback port yields a connected pair. The server closes at the end of
            // the block, but both channels stay open.
            try (ServerSocketChannel server = ServerSocketChannel.open()) {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                SocketChannel near = SocketChannel.open(server.getLocalAddress());
                SocketChannel far = server.accept();
                accessory = new AccessoryStandIn(far.socket().getInputStream(), far.socket().getOutputStream(), far);
                // Wraps the near channel's own descriptor, read by reflection, so the service
                // reads and writes the socket as the accessory.
                return new ParcelFileDescriptor((FileDescriptor) ReflectionHelpers.getField(near, "fd"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void offerEncoderAndCreateService() {
        // Offered before create, so the service can check sizes against an encoder.
        offerAvcEncoderUpTo1920();
        controller = Robolectric.buildService(UsbAccessoryMirrorService.class).create();
        service = controller.get();
    }

    @After
    public void releaseAccessory() {
        // Cleared because the manager outlives the test. accessory is nulled so the next init
        // waits for a newly opened one.
        manager.releaseClient();
        manager.setAccessoryInfo(null);
        accessory = null;
    }

    private void start(String action) {
        controller.withIntent(new Intent(action).putExtra(UsbAccessoryMirrorService.KEY_USB_ACCESSORY, usbAccessory)).startCommand(0, 1);
    }

    private void initWithAccessory() throws Exception {
        initWithAccessory(INFO);
    }

    /** Inits, and the accessory answers its info request with this result. */
    private void initWithAccessory(String result) throws Exception {
        AccessoryStandIn before = accessory;
        // Before the first open there is no accessory whose requests can be counted.
        long asked = before == null ? 0 : infoRequests();
        AccessoryInfo old = manager.getAccessoryInfo();
        start(UsbAccessoryMirrorService.ACTION_INIT_MIRROR);
        // Either a new accessory was opened or the existing client asked again. A newly opened
        // accessory may not have received its request yet, hence the next wait.
        await(() -> accessory != before || infoRequests() > asked);
        await(() -> infoRequests() > 0);
        // Received lines are bare JSON, so two empty fields are put in front to fit json's
        // framing. The latest request's id is the one answered.
        int id = json("::" + lastWith(accessory.getReceived(), "get_accessory_info")).getInt("id");
        accessory.send("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + result + "}");
        // Waits for a new info object rather than a new size, because the manager stores the
        // answer even when the service keeps its old size.
        await(() -> manager.getAccessoryInfo() != old && manager.getAccessoryInfo() != null);
    }

    private long infoRequests() {
        return accessory.getReceived().stream().filter(m -> m.contains("get_accessory_info")).count();
    }

    private void startMirror() {
        // startId 2, following the init's 1.
        controller.withIntent(withProjectionGrant(new Intent(UsbAccessoryMirrorService.ACTION_START_MIRROR))).startCommand(0, 2);
    }

    private ScreenCapture capture() {
        return ReflectionHelpers.getField(service, "screenCapture");
    }

    private int[] size() {
        return new int[]{ReflectionHelpers.getField(service, "mWidth"), ReflectionHelpers.getField(service, "mHeight")};
    }

    @Test
    public void initOpensTheAccessoryAndTakesASupportedSize() throws Exception {
        initWithAccessory();
        assertTrue(accessory.getReceived().get(0).contains("\"method\":\"get_accessory_info\""));
        assertEquals("Car Audio", manager.getAccessoryInfo().getBtAudioDevice());
        assertEquals(1280, size()[0]);
        assertEquals(720, size()[1]);

        // An existing client asks again; a size the encoder cannot take leaves the old one.
        initWithAccessory("{\"width\":4096,\"height\":4096}");
        // Two requests on the same accessory show that the second init reused the client.
        assertEquals(2, infoRequests());
        // 4096 is beyond what the offered encoder takes, so the width stays 1280.
        assertEquals(1280, size()[0]);
    }

    private Point captureSize() {
        Point size = new Point();
        ((VirtualDisplay) ReflectionHelpers.getField(capture(), "virtualDisplay")).getDisplay().getRealSize(size);
        return size;
    }

    @Test
    public void theTestInitCapturesAtTheServicesSizeTurnedToTheDisplay() {
        start(UsbAccessoryMirrorService.ACTION_INIT_MIRROR_TEST);
        startMirror();
        // On the portrait display the capture is 1080x1920, as with a 1920x1080 accessory.
        assertEquals(new Point(1080, 1920), captureSize());
        encodeFrame(capture(), new byte[]{0, 0, 0, 1, 0x65});
        assertTrue(service.isMirroring());
        // Still null: the test init never ran openAccessory.
        assertNull(accessory);

        // Another test init keeps the size.
        start(UsbAccessoryMirrorService.ACTION_INIT_MIRROR_TEST);
        // Stopping before the next start means the second capture is built from the size kept
        // through the second test init.
        start(UsbAccessoryMirrorService.ACTION_STOP_MIRROR);
        startMirror();
        assertEquals(new Point(1080, 1920), captureSize());
    }

    @Test
    public void startSendsTheFormatThenTheQueuedFramesAndPromptsForBluetooth() throws Exception {
        initWithAccessory();
        startMirror();
        // Starting the mirror puts the service in the foreground with a notification.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        encodeFrame(capture(), new byte[]{0, 0, 0, 1, 0x65});
        encodeFrame(capture(), new byte[]{0, 0, 0, 1, 0x41});
        // Five messages: the info request, MIRROR_ON, the format and the two frames.
        await(() -> accessory.getReceived().size() == 5);
        assertTrue(accessory.getReceived().get(1).contains("\"state\":\"MIRROR_ON\""));
        // Portrait: the stored 1280x720 goes out as 720 wide, 1280 high.
        assertTrue(accessory.getReceived().get(2).contains("\"width\":720,\"height\":1280"));
        // A frame is sent as "H264 " followed by its byte list, so 0x65 prints as 101 and 0x41 as
        // 65, in the order they were encoded.
        assertEquals("H264 [0, 0, 0, 1, 101]", accessory.getReceived().get(3));
        assertEquals("H264 [0, 0, 0, 1, 65]", accessory.getReceived().get(4));

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(BtConnectActivity.class.getName(), prompt.getComponent().getClassName());
        ActivityController<BtConnectActivity> activity = Robolectric.buildActivity(BtConnectActivity.class, prompt).setup();
        // The prompt names the Bluetooth audio device from the accessory info.
        assertTrue(((TextView) activity.get().findViewById(R.id.bt_connect_message)).getText().toString().contains("Car Audio"));
        activity.get().findViewById(R.id.bt_connect_button).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void stopCancelDetachAndAClientFailureEndMirroring() throws Exception {
        initWithAccessory();
        startMirror();
        // Stop ends mirroring at once. Cancel afterwards still sends its own MIRROR_OFF, which
        // makes two.
        start(UsbAccessoryMirrorService.ACTION_STOP_MIRROR);
        assertFalse(service.isMirroring());
        start(UsbAccessoryMirrorService.ACTION_CANCEL_MIRROR);
        await(() -> accessory.getReceived().stream().filter(m -> m.contains("MIRROR_OFF")).count() == 2);

        initWithAccessory();
        // A detach broadcast for the same accessory drops the client, returns the manager to IDLE
        // and clears the info.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, usbAccessory));
        await(() -> ReflectionHelpers.getField(service, "mClient") == null);
        assertEquals(DeviceState.IDLE, ReflectionHelpers.getField(manager, "state"));
        assertNull(manager.getAccessoryInfo());

        initWithAccessory();
        startMirror();
        // Closing the socket from the accessory's side has the same effect and also ends
        // mirroring.
        accessory.close();
        await(() -> ReflectionHelpers.getField(service, "mClient") == null);
        assertFalse(service.isMirroring());
        assertNull(manager.getAccessoryInfo());
    }

    private IVirtualDisplayCallback virtualDisplayToken() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(capture(), "virtualDisplay"), "mToken");
    }

    @Test
    public void aStoppedProjectionEndsTheCaptureAndTheForeground() throws Exception {
        initWithAccessory();
        startMirror();
        // Calls the virtual display's callback the way the system does when the projection stops.
        virtualDisplayToken().onStopped();
        await(() -> capture() == null);
        assertFalse(service.isMirroring());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping the foreground also removes its notification.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aRotationWhileMirroringResendsTheFormatAndRestartsCapture() throws Exception {
        initWithAccessory();
        startMirror();
        MediaCodec before = ReflectionHelpers.getField(capture(), "encoder");
        Display display = ShadowDisplay.getDefaultDisplay();
        // A rotation of 90 degrees turns the default display to landscape, and the configuration
        // broadcast reports the change.
        shadowOf(display).setRotation(Surface.ROTATION_90);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The stored 1280x720 now goes out unturned, and a different encoder shows that the
        // capture was rebuilt.
        await(() -> accessory.getReceived().get(accessory.getReceived().size() - 1).contains("\"width\":1280,\"height\":720"));
        assertNotSame(before, ReflectionHelpers.getField(capture(), "encoder"));
    }

    @Test
    public void theCaptureIsDumpedWhenThePreferenceSaysSo() throws Exception {
        // commit writes at once, before the service reads the preference.
        app.getSharedPreferences(PreferenceHelper.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(PreferenceHelper.KEY_DUMP_SCREEN_CAPTURE, true).commit();
        initWithAccessory();
        startMirror();
        // The system resumes the virtual display once it shows.
        virtualDisplayToken().onResumed();
        await(() -> ReflectionHelpers.getField(service, "mTestOutH264") != null);
        encodeFrame(capture(), new byte[]{0, 0, 0, 1, 0x65});
        // Stopping closes the dump file so its bytes can be read.
        start(UsbAccessoryMirrorService.ACTION_STOP_MIRROR);
        File[] dumps = new File(Environment.getExternalStorageDirectory(), "testscreencapture").listFiles();
        assertEquals(1, dumps.length);
        // The name carries the portrait size 720x1280, and the file holds exactly the five bytes
        // of the one frame.
        assertTrue(dumps[0].getName().endsWith("_720_1280.h264"));
        assertEquals(5, Files.readAllBytes(dumps[0].toPath()).length);
    }
}
