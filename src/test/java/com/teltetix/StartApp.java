/*
 * Runs the app end to end once and prints what happened instead of asserting. It answers the
 * receiver's two handshake requests so the state gateway reaches CONNECTED, starts the screencast
 * service with a projection grant and waits until one encoded frame reaches the receiver, then
 * starts the USB mirror service's test init and reads the accessory size it set. The order
 * matters: the screencast intent carries the device info that the connection produced.
 */
package com.teltetix;

import android.app.Application;
import android.content.Intent;

import com.teltetix.aoa.device.AccessoryInfo;
import com.teltetix.aoa.device.DeviceControllerManager;
import com.teltetix.aoa.service.UsbAccessoryMirrorService;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.screencast.ScreenCastService;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.screen.ScreenCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric: the Application from the manifest, host control against the
 * receiver stand-in, then both services by intent as the system starts them. Run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestCase {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostControlGateway gateway = HostControlGateway.getInstance();
        StateGateway state = StateGateway.getInstance();
        System.out.println("Application " + app.getClass().getSimpleName() + " created the gateways: " + (gateway != null && state != null));

        // Each request is answered with its own id and an empty result. sendGetService is called
        // only after the description request has been answered.
        gateway.connect(receiver.getDeviceInfo(null), app);
        receiverSends("{\"jsonrpc\":\"2.0\",\"id\":" + awaitRequest("common.set_device_description").getInt("id") + ",\"result\":{}}");
        gateway.sendGetService();
        receiverSends("{\"jsonrpc\":\"2.0\",\"id\":" + awaitRequest("common.get_service").getInt("id") + ",\"result\":{}}");
        await(() -> state.getConnectionState() == StateGateway.ConnectionState.CONNECTED);
        System.out.println("Receiver got: " + receiver.getMessages());
        System.out.println("Connection: " + state.getConnectionState());

        // Flags 0 and startId 1, as a first start delivered by the system.
        ServiceController<ScreenCastService> cast = Robolectric.buildService(ScreenCastService.class,
                withProjectionGrant(new Intent(ScreenCastService.ACTION_START_SCREENCAST)
                        .putExtra(ScreenCastService.KEY_SCREENCAST_DEVICE_INFO, gateway.getDeviceInfo()))).create().startCommand(0, 1);
        encodeFrame(ReflectionHelpers.getField(cast.get(), "screenCapture"), new byte[]{0, 0, 0, 1, 0x65});
        // Waits for exactly one frame: the five bytes just queued.
        await(() -> receiver.getFrames().size() == 1);
        System.out.println("Mirror: " + state.getMirrorState() + "; receiver display commands " + receiver.getCommands()
                + ", H.264 frames " + receiver.getFrames().size());

        Robolectric.buildService(UsbAccessoryMirrorService.class,
                new Intent(UsbAccessoryMirrorService.ACTION_INIT_MIRROR_TEST)).create().startCommand(0, 1);
        // The test init sets accessory info on the manager without opening a USB accessory.
        AccessoryInfo accessory = DeviceControllerManager.getInstance().getAccessoryInfo();
        System.out.println("USB mirror test client: accessory " + accessory.getWidth() + "x" + accessory.getHeight());
        // The manager is a singleton, so its client and info are cleared to keep them out of later
        // tests.
        DeviceControllerManager.getInstance().releaseClient();
        DeviceControllerManager.getInstance().setAccessoryInfo(null);
    }
}
