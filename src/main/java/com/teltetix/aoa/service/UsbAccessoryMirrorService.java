/*
 * Mirrors the device screen to a USB accessory as an H.264 stream, driven by intents to
 * onStartCommand. An init action opens a client through DeviceControllerManager (a real one for
 * the UsbAccessory in the extras, or a fake one in test mode) and listens for accessory detach. A
 * start action carrying a screen-capture result builds the foreground notification and a
 * ScreenCapture whose encoded frames are queued in DeviceControllerManager. The encode size starts
 * at 1920x1080 or 1280x720 by codec support, may take the accessory's reported size, and swaps
 * width and height in portrait rotation. The notification's stop action, the capture display
 * turning off, the virtual display stopping, a client exception and accessory detach all end in
 * stopScreenCapture, where mIsMirroring turns repeated calls into no-ops.
 */
package com.teltetix.aoa.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltetix.aoa.api.DeviceState;
import com.teltetix.aoa.api.jrpc.Client;
import com.teltetix.aoa.bluetooth.BtConnectActivity;
import com.teltetix.aoa.device.AccessoryInfo;
import com.teltetix.aoa.device.DeviceControllerManager;
import com.teltetix.aoa.helper.MediaCodecHelper;
import com.teltetix.aoa.helper.PreferenceHelper;
import com.teltetix.aoa.util.DateTimeUtil;
import com.teltetix.screen.ScreenCapture;
import com.teltetix.util.PendingIntentUtils;
import com.teltetix.utils.Log;
import com.panasonic.pressit.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class UsbAccessoryMirrorService extends Service {

    private static final String TAG = "UsbAccessoryMirrorService";
    /**
     * These action strings are matched in onStartCommand; any other action is only logged.
     */
    public static final String ACTION_INIT_MIRROR = "com.teltetix.ezdisplay.service.initaccessorymirror";
    public static final String ACTION_CANCEL_MIRROR = "com.teltetix.ezdisplay.service.cancelmirror";
    public static final String ACTION_INIT_MIRROR_TEST = "com.teltetix.ezdisplay.service.initaccessorymirrortest";
    public static final String ACTION_START_MIRROR = "com.teltetix.ezdisplay.service.startmirror";
    public static final String ACTION_STOP_MIRROR = "com.teltetix.ezdisplay.service.stopmirror";

    /**
     * Only ACTION_INIT_MIRROR reads this extra; the test action opens a fake client without an
     * accessory.
     */
    public static final String KEY_USB_ACCESSORY = "com.teltetix.ezdisplay.service.usb_accessory";

    public static final int RESEND_PERIOD = 1000;

    private static final String WEB_HELP_URL = "https://help.example/service/aoa";

    private static int commandSequenceNumber;

    /**
     * Post-increment on a static field: the first call returns 0, the next 1, and so on, shared by
     * every instance in the process; past Integer.MAX_VALUE it wraps to negative.
     */
    protected static int getCommandSequenceNumber() {
        return commandSequenceNumber++;
    }

    private Notification mNotification;

    public static final int STOP_MIRROR_NOTIFICATION_ID = 1001;

    private Intent mResultIntent;
    /**
     * -10001 marks "no result"; onStartCommand uses the same value as the default for the
     * result-code extra.
     */
    private int mResultCode = -10001;
    private Intent mResultData = null;
    /**
     * Set in startScreenCapture and cleared in releaseResource; it blocks a second start and makes
     * stopScreenCapture return early when nothing runs.
     */
    private boolean mIsMirroring = false;
    /**
     * True from the end of stopScreenCapture until the next start, so encoder buffers that arrive
     * late are dropped.
     */
    private boolean mStoppingScreenCapture;

    /**
     * Only tested for null: once an init or a configuration change has set it, getWidth and
     * getHeight apply the portrait swap.
     */
    private Configuration mConfig;

    /**
     * Created on the first mirror start and released only by closeAccessory or onDestroy, not by
     * stopScreenCapture.
     */
    private PowerManager.WakeLock mWakeLock;
    private int mHeight;
    private int mWidth;
    private int mScreenDensity;

    private Client mClient;
    private boolean isTest;

    private AccessoryInfo mAccessoryInfo;

    /**
     * Rereads the configuration on each change; while mirroring, the video format is reset and
     * resent, and capture restarts at the size for the new rotation.
     */
    private BroadcastReceiver onConfigurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration config = getResources().getConfiguration();
            Log.d(TAG, "ACTION_CONFIGURATION_CHANGED, W = "+getWidth()+", H = "+getHeight()+", isMirroring: "+isMirroring());
            mConfig = config;
            if (isMirroring()) {
                DeviceControllerManager.getInstance().resetVideoFormat();
                DeviceControllerManager.getInstance().sendVideoFormatToServer();
                // With mWidth 1920 and mHeight 1080, turning to rotation 0 restarts capture at
                // 1080x1920.
                screenCapture.restart(getWidth(), getHeight());
            }
        }
    };

    /**
     * Keeps register and unregister paired, since unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private boolean isUsbReceiverRegistered = false;
    UsbAccessory mAccessory;
    private String mWebUrl;
    /**
     * One-shot flag set by the start action; the first encoder output reports MIRROR_ON and clears
     * it.
     */
    private boolean mNeedInformMirrorStatus;

    /**
     * Given to the client so it can push the accessory's size here and read the current
     * rotation-adjusted size.
     */
    private Client.ConfigListener mConfigListener = new Client.ConfigListener() {
        @Override
        public void updateAccessory(AccessoryInfo accessory) {
            updateSupportResolution(accessory);
        }

        @Override
        public int getWidth() {
            return UsbAccessoryMirrorService.this.getWidth();
        }

        @Override
        public int getHeight() {
            return UsbAccessoryMirrorService.this.getHeight();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Sizes and the display manager are set before the receiver can fire.
        initSreencastService();
        registerReceiver(onConfigurationChangedReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    @Override
    public void onDestroy() {
        // This balances the registration done in onCreate, and drops the USB receiver and the
        // wake lock that an init or a mirror left.
        unregisterReceiver(onConfigurationChangedReceiver);
        unregisterUsbReceiver();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is used only through start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // A null intent or action stops here, and START_NOT_STICKY keeps the system from
        // recreating the service with a null intent.
        if(intent != null && (action=intent.getAction())!=null) {
            Log.d(TAG, "State Action = "+action);
        }else{
            return Service.START_NOT_STICKY;
        }

        if (action.equals(ACTION_INIT_MIRROR)) {
            mWebUrl = WEB_HELP_URL;
            mConfig = getResources().getConfiguration();
            Bundle bundle = intent.getExtras();

            // With no client yet, the accessory comes from the extras and a client is opened;
            // otherwise the existing client is asked to set up mirroring again.
            if (mClient == null) {
                mAccessory = bundle.getParcelable(KEY_USB_ACCESSORY);
                openAccessory();
            } else {
                mClient.initMirror();
            }
            // The detach receiver is registered in both branches; the test action never registers
            // it.
            registerUsbReceiver();
        } else if (action.equals(ACTION_INIT_MIRROR_TEST)) {
            isTest = true;
            mWebUrl = WEB_HELP_URL;
            mConfig = getResources().getConfiguration();
            if (mClient == null) {
                openAccessory();
            } else {
                mClient.initMirror();
            }
        } else if (action.equals(ACTION_START_MIRROR)) {
            // Set before the checks below, so it stays true even when the start is ignored.
            mNeedInformMirrorStatus = true;
            int resultCode = intent.getIntExtra("actions.service.result.code.key", -10001);
            mAccessoryInfo = DeviceControllerManager.getInstance().getAccessoryInfo();
            Intent data = intent.getParcelableExtra("actions.service.result.intent.key");
            // Starting needs a real result code, the result data and accessory info already known
            // to DeviceControllerManager; failing any, nothing is started.
            if (resultCode != -10001 && data != null && mAccessoryInfo != null) {
                // Applied before ScreenCapture is built, so the encoder takes the accessory's size
                // when the codec supports it.
                updateSupportResolution(mAccessoryInfo);

                setupResult(intent);

                // The notification must exist before startScreenCapture, because startForeground
                // there posts mNotification under STOP_MIRROR_NOTIFICATION_ID.
                buildNotification();

                startScreenCapture(intent);
            }
        } else if (action.equals(ACTION_STOP_MIRROR)) {
            // MIRROR_OFF is reported even when nothing was mirroring, because stopScreenCapture
            // then returns early.
            cancelNotification();
            stopScreenCapture();
            DeviceControllerManager.getInstance().setState(DeviceState.MIRROR_OFF);
        } else if (action.equals(ACTION_CANCEL_MIRROR)) {
            // Only the state changes here; a running capture is left as it is.
            DeviceControllerManager.getInstance().setState(DeviceState.MIRROR_OFF);
        } else {
            Log.d(TAG, "receive action "+action+" is not supported");
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The accessory's size replaces the current one only if the H.264 codec supports it; otherwise
     * the earlier size stays.
     */
    private void updateSupportResolution(AccessoryInfo accessory) {
        int width = accessory.getWidth();
        int height = accessory.getHeight();
        if (MediaCodecHelper.isH264SizeSupported(width, height)) {
            mWidth = width;
            mHeight = height;
        }
    }

    public void setupResult(Intent intent) {
        mResultIntent = intent;
    }

    /**
     * Non-null between a start and the next stopScreenCapture.
     */
    private ScreenCapture screenCapture;
    /**
     * Opened when the virtual display resumes with the dump preference on; closed in
     * releaseResource.
     */
    private FileOutputStream mTestOutH264;
    private void startScreenCapture(Intent data) {



        if(mIsMirroring) {
            Log.d(TAG,"already capture");
            return;
        }
        // The CPU wake lock is taken before going foreground and is held across stops until the
        // accessory closes.
        createWakeLockIfNeed(this);
        startForeground(STOP_MIRROR_NOTIFICATION_ID, mNotification);

        // Reset so the data callback forwards frames again after an earlier stop.
        mStoppingScreenCapture = false;
        mIsMirroring = true;
        Log.d(TAG, "startScreenCapture");

        // The capture size is fixed now from getWidth and getHeight; later rotation changes go
        // through restart.
        screenCapture = new ScreenCapture(this, data, getWidth(), getHeight(), new ScreenCapture.MediaFormatI() {
            @Override
            public MediaFormat getMediaFormat() {
                // QUALITY_HIGH: 7680000 bit/s at 60 fps with a key frame every second.
                return getMediaFormatImp(QUALITY_HIGH);
            }
        });
        screenCapture.setDataCallback(new ScreenCapture.DataCallback() {
            @Override
            public void dataBufferAvailable(byte[] outData, int offset, int size) {
                if (mStoppingScreenCapture) {
                    return;
                }
                // The preference is checked per buffer, and a write happens only if the dump file
                // was opened on resume.
                if (PreferenceHelper.isDumpScreenCaptureEnabled(getApplicationContext())) {
                    try {
                        if (mTestOutH264 != null)
                            mTestOutH264.write(outData, 0, outData.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Frames are enqueued in both branches, so those produced before the video format
                // is sent are held rather than dropped; once it is sent, each frame is followed by
                // one dequeueH264Data call.
                if (DeviceControllerManager.getInstance().isVideoFormatSent()) {
                    DeviceControllerManager.getInstance().enqueueH264Data(outData);
                    DeviceControllerManager.getInstance().dequeueH264Data();
                } else {
                    DeviceControllerManager.getInstance().enqueueH264Data(outData);
                }
            }
        });
        screenCapture.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Log.d(TAG,"DisplayAdd");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Log.d(TAG,"DisplayChanged");

                Display virtualDisplay = mDisplayManager.getDisplay(displayId);
                // The capture display named "SCREENCAST_VIRTUAL" turning off ends mirroring
                // through stopScreenCapture.
                if("SCREENCAST_VIRTUAL".equals(virtualDisplay.getName()) && virtualDisplay.getState() == Display.STATE_OFF) {
                    UsbAccessoryMirrorService.this.stopScreenCapture();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Log.d(TAG,"DisplayRemove");
            }
        });
        screenCapture.setVirtualCallback(new VirtualDisplay.Callback() {
            @Override
            public void onResumed() {
                Log.i(TAG, "onResumed");
                super.onResumed();
                if (PreferenceHelper.isDumpScreenCaptureEnabled(getApplicationContext())) {
                    try {
                        // The dump goes to a testscreencapture folder on external storage, named
                        // timestamp_width_height.h264, e.g. <timestamp>_1080_1920.h264 in
                        // portrait.
                        File outputDir = new File(Environment.getExternalStorageDirectory().getPath(), "testscreencapture");
                        if (!outputDir.exists()) {
                            outputDir.mkdirs();
                        }
                        File outFile = new File(outputDir, DateTimeUtil.getISO8601DateTime(new Date()) + "_" + getWidth() + "_" + getHeight() + ".h264");
                        // On FileNotFoundException the field keeps its old value and the data
                        // callback writes only if it is non-null.
                        mTestOutH264 = new FileOutputStream(outFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPaused() {
                Log.i(TAG, "onPaused");
                super.onPaused();
            }

            @Override
            public void onStopped() {
                Log.i(TAG, "onStopped");
                super.onStopped();
                // The virtual display stopping ends mirroring through the same path as the stop
                // action.
                stopScreenCapture();
            }
        });

        setMediecodecCallback(screenCapture);
    }

    /**
     * The codec callback copies each output buffer into an array only to log its size and NAL
     * type, then reports mirror status.
     */
    private void setMediecodecCallback(ScreenCapture screenCapture) {
        MediaCodec.Callback callback =

                new MediaCodec.Callback() {
                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        Log.d(TAG, "onOutputBufferAvailable");
                        long prev = System.currentTimeMillis();
                        ByteBuffer codecOutputBuffer = codec.getOutputBuffer(index);
                        // Position and limit bound the valid region, so get copies exactly
                        // info.size bytes.
                        codecOutputBuffer.position(info.offset);
                        codecOutputBuffer.limit(info.offset + info.size);
                        int length = info.size;
                        byte[] data = new byte[length];
                        codecOutputBuffer.get(data);
                        if (data.length >= 5) {
                            // After a four-byte start code, the low five bits of the next byte
                            // give the NAL unit type, e.g. 0x65 & 0x1F = 5 and 0x67 & 0x1F = 7.
                            Log.d(TAG, "H264 data size = " + data.length + ", nal type " + (data[4] & 0x1F));

                            Log.d(TAG, "elapse time = " + (System.currentTimeMillis() - prev));
                        }

                        // The first output buffer after a start is what reports MIRROR_ON.
                        informMirrorStatusIfNeed();
                    }

                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int index) {

                    }

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                        Log.e(TAG, "onError", e.getCause());
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

                    }
                };


        screenCapture.setMediaCallback(callback);
    }

    private static final int QUALITY_DEFAULT = 0;
    private static final int QUALITY_HIGH = 1;

    /**
     * QUALITY_DEFAULT gives 3840000 bit/s at 60 fps, QUALITY_HIGH doubles the bitrate, and any
     * other value gives 3840000 bit/s at 24 fps; all use a one-second key frame interval.
     */
    private MediaFormat getMediaFormatImp(int quality) {
        MediaFormat mediaFormat;
        switch (quality) {
            case QUALITY_DEFAULT:
                mediaFormat = getMediaFormat(3840000, 60, 1);
                break;
            case QUALITY_HIGH:
                mediaFormat = getMediaFormat(7680000, 60, 1);
                break;
            default:
                mediaFormat = getMediaFormat(3840000, 24, 1);
                break;
        }

        return mediaFormat;
    }

    /**
     * An AVC format at the rotation-adjusted size; COLOR_FormatSurface means the encoder takes
     * frames from an input Surface, and the key frame interval is in seconds.
     */
    private MediaFormat getMediaFormat(int bitrate, int fps, int iFrameInterval) {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", getWidth(), getHeight());
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, fps);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        return mediaFormat;
    }

    /**
     * An open dump file is closed, even when the dump preference was turned off meanwhile.
     * Clearing mIsMirroring allows a new start.
     */
    private void releaseResource() {
        if (mTestOutH264 != null) {
            try {
                mTestOutH264.flush();
                mTestOutH264.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared after the file is closed so a new start can proceed.
        mIsMirroring = false;
        cancelNotification();
    }

    private void cancelNotification() {
        NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(STOP_MIRROR_NOTIFICATION_ID);
    }

    private void buildNotification() {

        // The stop button sends ACTION_STOP_MIRROR back to this service's onStartCommand.
        Intent stopMirrorIntent = new Intent(this, UsbAccessoryMirrorService.class);
        stopMirrorIntent.setAction(ACTION_STOP_MIRROR);
        PendingIntent stopMirrorPendingIntent = PendingIntentUtils.getService(this, 0, stopMirrorIntent, 0);


        //bitmap
        Resources res = this.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res,R.mipmap.ic_launcher);

        // From Android 8.0 a notification needs a channel, so a low-importance channel is created
        // (repeating it with the same ID adds no second channel) and the builder is tied to its
        // ID.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel=new NotificationChannel("ScreenMirrorChannelID","Mirror",NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("mirroring");
            nm.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(this).setLargeIcon(bitmap).setSmallIcon(R.drawable.ani_screen_casting).setContentTitle("Screen casting").setChannelId("ScreenMirrorChannelID");
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,"Stop casting",stopMirrorPendingIntent);
            mNotification = builder.build();
        }else{
            Notification.Builder builder = new Notification.Builder(this).setLargeIcon(bitmap).setSmallIcon(R.drawable.ani_screen_casting).setContentTitle("Screen casting");
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,"Stop casting",stopMirrorPendingIntent);
            mNotification = builder.build();
        }
    }

    private DisplayManager mDisplayManager;

    /**
     * Sizes default to 1280x720 and go up to 1920x1080 when the codec supports 1080p; the density
     * comes from the default display's metrics.
     */
    private void initSreencastService() {
        DisplayMetrics metrics = new DisplayMetrics();
        mDisplayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        mWidth = 1280;
        mHeight = 720;
        if(MediaCodecHelper.isH264Support1080p()){
            mWidth = 1920;
            mHeight = 1080;
        }
        mScreenDensity = metrics.densityDpi;
    }

    public void stopScreenCapture() {
        // Repeat calls from display-off, onStopped, detach or a client exception return here once
        // mirroring has ended.
        if (!mIsMirroring) {
            return;
        }
        if (screenCapture != null) {
            screenCapture.stopScreenCapture();
            screenCapture = null;
            // mIsMirroring is cleared only inside this branch, through releaseResource.
            releaseResource();
        }
        // Dropping the detach receiver means a detach after a stop is not seen until the next init
        // registers it again.
        unregisterUsbReceiver();

        // Passing true also removes the foreground notification.
        stopForeground(true);

        // Set last, so buffers that arrive after the capture stopped are discarded by the data
        // callback.
        mStoppingScreenCapture = true;
        Log.d(TAG, "stopScreenCapture");
    }

    private void createWakeLockIfNeed(Context context) {
        // A lock is created and acquired only when none exists, with no timeout, so it stays held
        // until releaseWakeLock runs.
        if(mWakeLock==null){
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"usbdisplay:mirrorservice");

            if(!mWakeLock.isHeld())
                mWakeLock.acquire();
        }
    }

    private void releaseWakeLock(){
        if(mWakeLock!=null) {

            if(mWakeLock.isHeld())
                mWakeLock.release();

            // Nulling the field lets the next start create and acquire a fresh lock.
            mWakeLock = null;
        }
    }

    public synchronized void registerUsbReceiver() {
        if (!isUsbReceiverRegistered) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            registerReceiver(mUsbReceiver, filter);
            isUsbReceiverRegistered = true;
        }
    }

    public synchronized void unregisterUsbReceiver() {
        if (isUsbReceiverRegistered) {
            unregisterReceiver(mUsbReceiver);
            isUsbReceiverRegistered = false;
        }
    }

    /**
     * In test mode a fake client is made without an accessory; otherwise the client is built for
     * mAccessory.
     */
    private synchronized void openAccessory() {
        if (isTest) {
            mClient = DeviceControllerManager.getInstance().createFakeClient(this, mConfigListener);
        } else {
            mClient = DeviceControllerManager.getInstance().createClient(this, mConfigListener, mAccessory);
        }

        mClient.setExceptionListener(new Client.OnExceptionListener() {
            @Override
            public void onException(Client client, Exception e) {

                // On a client exception capture is stopped first, then the accessory and client
                // are released.
                stopScreenCapture();

                closeAccessory();
            }
        });
    }

    /**
     * Clears the accessory info, releases the client, wake lock and detach receiver; a null
     * mClient makes the next init open a new client.
     */
    private synchronized void closeAccessory() {
        DeviceControllerManager.getInstance().setAccessoryInfo(null);
        DeviceControllerManager.getInstance().releaseClient();
        releaseWakeLock();
        unregisterUsbReceiver();
        mClient = null;
    }

    private boolean isPortrait() {
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Rotations 0 and 180 count as portrait, 90 and 270 as landscape.
        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
    }

    /**
     * With mWidth 1920, mHeight 1080 and mConfig set, rotation 0 gives 1080 and rotation 90 gives
     * 1920; before mConfig is set no swap happens.
     */
    private int getWidth() {
        int width = mWidth;
        if (mConfig != null && isPortrait()) {
            width = mHeight;
        }
        return width;
    }

    private int getHeight() {
        int height = mHeight;
        if (mConfig != null && isPortrait()) {
            height = mWidth;
        }
        return height;
    }

    public synchronized boolean isMirroring() {
        return mIsMirroring;
    }

    /**
     * Any accessory detach stops capture; only a detach of mAccessory also shows a toast, closes
     * the client and sets IDLE.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
                stopScreenCapture();
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // In test mode mAccessory is null, so a detached accessory never matches here.
                if (accessory != null && accessory.equals(mAccessory)) {
                    Toast.makeText(UsbAccessoryMirrorService.this, mAccessory.getDescription() + " DETACHED", Toast.LENGTH_SHORT).show();
                    closeAccessory();
                    DeviceControllerManager.getInstance().setState(DeviceState.IDLE);
                }
            }
        }
    };


    /**
     * Runs on the codec callback; MIRROR_ON is set once per start, and an accessory with a
     * Bluetooth audio device also opens BtConnectActivity.
     */
    private void informMirrorStatusIfNeed() {
        if (mNeedInformMirrorStatus) {
            DeviceControllerManager.getInstance().setState(DeviceState.MIRROR_ON);
            if (mAccessoryInfo.getBtAudioDevice() != null) {
                Intent intent = new Intent(this, BtConnectActivity.class);
                // NEW_TASK is needed because the activity is started from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            mNeedInformMirrorStatus = false;
        }
    }

}
