/*
 * Runs a started and bound Android service that mirrors the phone screen to a remote display. A
 * start intent builds a display connection for the given device, starts it, then encodes the
 * screen to H.264 and forwards each encoded buffer while the shared mirror state is MIRROR.
 * Capture size comes from the display's split count and the current orientation, and is worked out
 * again when the orientation, split count or screen position changes. For devices whose Bluetooth
 * types include a2dp, an audio intent starts a looper thread that retries starting audio. Stop
 * intents, remote stop requests and connection failures all share one teardown path.
 */
package com.teltetix.quattropod.screencast;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.quattropod.apiitem.QuattroDisplayApi;
import com.teltetix.quattropod.apiitem.QuattroDisplayBtApi;
import com.teltetix.quattropod.bluetooth.BtInfoItem;
import com.teltetix.quattropod.screencast.notification.NotificationControl;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.screen.ScreenCapture;
import com.teltetix.util.DebugUtil;
import com.teltetix.util.DumpH264Screen;
import com.teltetix.util.OrientationUtil;
import com.teltetix.util.PhoneDeviceUtil;
import com.teltetix.utils.Log;

import java.util.ArrayList;

public class ScreenCastService extends Service{
	public static final String ACTION_START_SCREENCAST = "com.teltetix.quattropod.screencast.action.start";
	public static final String ACTION_STOP_SCREENCAST = "com.teltetix.quattropod.screencast.action.stop";
	public static final String ACTION_STOP_SCREENCAST_FROM_NOTIFICATION = "com.teltetix.quattropod.screencast.action.stop.notification" ;
	public static final String ACTION_START_AUDIO_SCREENCAST = "com.teltetix.quattropod.screencast.action.audio.start";
	public static final String KEY_SCREENCAST_BT_AUDIO_ADDRESS="com.teltetix.quattropod.screencast.btaddress.key";
	public static final String KEY_SCREENCAST_BT_AUDIO_TYPE="com.teltetix.quattropod.screencast.bttype.key";
	public static final String KEY_SCREENCAST_DEVICE_INFO="com.teltetix.quattropod.screencast.deviceinfo.key";
	public static final int STOP_MIRROR_NOTIFICATION_ID = 1001;
	public static final String TAG = "ActionScreenCastService";
	public static final int H264Width_1080 = 1080;
	public static final int H264Height_1920 = 1920;
	public static final int H264FallbackWidth_720 = 720;
	public static final int H264FallbackHeight_1280 = 1280;
	public static final int H264SplitScreenWidth_540 = 540;
	public static final int H264SplitScreenHeight_960 = 960;
	/**
	 * Handed to binding clients so they can reach this instance and call setDisplayListener,
	 * isCapturing or shouldStartBt directly.
	 */
	private IBinder binder = new ScreenCastBinder();
	private ScreenCapture screenCapture;
	private QuattroDisplayApi displayApi;
	private Intent intent;
	private DisplayApi.DisplayListener displayListener;
	private DumpH264Screen dumpH264Screen;
	/**
	 * Current capture width, height and orientation. It stays null until the first setupResolution
	 * call and is not cleared on stop, so the last orientation carries over into the next cast.
	 */
	private OrientationUtil.rec rec;
	/**
	 * Partial wake lock, which keeps the CPU running while the screen is off. It is acquired
	 * without a timeout and held until releaseWakeLock.
	 */
	private PowerManager.WakeLock wakeLock;
    /**
     * Delay in milliseconds between Bluetooth audio start attempts.
     */
    private int retryInterval=7000;
    /**
     * Number of audio start attempts already made in the current retry run. It is reset to 0
     * whenever the retry thread is stopped.
     */
    private int retryCount=0;
	/**
	 * A single shared instance, so that removeCallbacks in stopTryAudioThread matches the runnable
	 * posted by the looper thread and by each retry.
	 */
	private TryStartAudioRunnable tryStartAudioRunnable=new TryStartAudioRunnable();
	private LooperThread tryStartAudioThread;
	/**
	 * Attempt number at which retrying gives up. With counts 0 to 4 each calling startAudio 7 s
	 * apart, count 5 is reached about 35 s after the first attempt.
	 */
	private final int maxTry=5;

	public ScreenCastService() {
	}

	/**
	 * The external listener is called after the wrapped display API for every remote callback.
	 * releaseDisplay sets it back to null, so a client must set it again for each new cast.
	 */
	public void setDisplayListener(DisplayApi.DisplayListener displayListener) {
		this.displayListener = displayListener;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuattroPod:QuattroWakeLock");
		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Undoes ACTION_START_SCREENCAST: the floating signal, the capture and display connection, and
	 * the wake lock.
	 */
	private void stopCasting() {
		if (screenCapture != null) {
			screenCapture.stopFloatingSignal(this);
		}
		stopScreenCapture();
		releaseWakeLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action is compared to the intent's action, so the intent must carry one of the four
		// known actions.
		String action = intent.getAction();
		if (action.equals(ACTION_START_SCREENCAST)) {
			DeviceInfo deviceInfo = intent.getParcelableExtra(KEY_SCREENCAST_DEVICE_INFO);
			BtInfoItem btInfoItem = null;
			// Both Bluetooth extras must be present; with only one of them, the cast starts
			// without Bluetooth info and a plain QuattroDisplayApi is built.
			if (intent.hasExtra(KEY_SCREENCAST_BT_AUDIO_ADDRESS)&&intent.hasExtra(KEY_SCREENCAST_BT_AUDIO_TYPE)) {
				ArrayList<String>type= intent.getStringArrayListExtra(KEY_SCREENCAST_BT_AUDIO_TYPE);
				btInfoItem = new BtInfoItem(intent.getStringExtra(KEY_SCREENCAST_BT_AUDIO_ADDRESS), type);

			}
			this.intent = intent;
			// This call connects, starts displaying and, through startScreenCapture, creates
			// screenCapture. The floating signal below relies on screenCapture already being set.
			createDisplayApi(deviceInfo, startId, btInfoItem);
			acquireWakeLock();
			screenCapture.startFloatingSignal(this);
		} else if(action.equals(ACTION_START_AUDIO_SCREENCAST)){
			// This path casts displayApi to the Bluetooth variant, so it expects a prior start
			// intent whose Bluetooth types included a2dp.
			setupAndstartBluetoothAudio();

		} else if (action.equals(ACTION_STOP_SCREENCAST)) {
			stopCasting();
		} else if (action.equals(ACTION_STOP_SCREENCAST_FROM_NOTIFICATION)) {
			stopCasting();
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-derives the capture size for the new orientation and, while capturing, restarts the
		// encoder at that size.
		if(rec!=null){
			rec = OrientationUtil.getSquare(rec, newConfig.orientation);
			if(screenCapture!=null){
				screenCapture.restart(rec.width, rec.height);
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The intent passed in is the one stored from ACTION_START_SCREENCAST and is handed to
	 * ScreenCapture. startId doubles as the foreground notification id.
	 */
	public synchronized void startScreenCapture(Intent intent, int startId) {
		// Must run first: rec is read for the capture size, the media format and the debug dump
		// below.
		setupResolution(displayApi.getSplitCount());
		startForeground(startId, NotificationControl.buildNotificationControl(this));
		screenCapture = new ScreenCapture(this, intent, rec.width, rec.height, new ScreenCapture.MediaFormatI() {
			@Override
			public MediaFormat getMediaFormat() {
				// Encoder settings of 3,840,000 bit/s, 30 frames per second, one key frame per
				// second, with input taken from a surface rather than byte buffers.
				return getMediaFormat(3840000, 30, 1);
			}

			private MediaFormat getMediaFormat(int bitRate, int frameRate, int iFrameInterval) {
				MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, rec.width, rec.height);
				mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
				mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
				mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
				return mediaFormat;
			}
		});

		screenCapture.setDataCallback(new ScreenCapture.DataCallback() {
			@Override
			public void dataBufferAvailable(byte[] data, int offset, int size) {
				try {

					// Encoded data is dropped unless the shared state is MIRROR. Send failures are
					// printed and swallowed, so one bad buffer does not break the capture
					// callback.
					if (StateGateway.getInstance() != null &&
							StateGateway.getInstance().getMirrorState() == StateGateway.MirrorState.MIRROR) {
						displayApi.sendH264EncodedScreenData(data, offset, size);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		screenCapture.setDisplayListener(new DisplayManager.DisplayListener() {
			@Override
			public void onDisplayAdded(int displayId) {

			}

			@Override
			public void onDisplayRemoved(int displayId) {

			}

			@Override
			public void onDisplayChanged(int displayId) {
				stopNotification();
			}
		});

		screenCapture.setVirtualCallback(new VirtualDisplay.Callback() {

			@Override
			public void onPaused() {
				super.onPaused();
			}

			@Override
			public void onResumed() {
				super.onResumed();
			}

			@Override
			public void onStopped() {
				stopNotification();
				super.onStopped();
			}
		});

		screenCapture.setMediaCallback(new MediaCodec.Callback() {
			@Override
			public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {

			}

			@Override
			public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
				if (DebugUtil.shouldRecordScreen(ScreenCastService.this)) {
					// This callback only copies encoder output to the debug dump when screen
					// recording is enabled. dumpH264Screen is created at the end of this method
					// under the same check.
					dumpH264Screen.write(mediaCodec, index, bufferInfo);
				}
			}

			@Override
			public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {

			}

			@Override
			public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

			}
		});
		if (DebugUtil.shouldRecordScreen(ScreenCastService.this)) {
			dumpH264Screen = new DumpH264Screen();
			dumpH264Screen.init(rec.width, rec.height);
		}
	}

	public synchronized void stopScreenCapture() {
		// Teardown order: cancel the stop notification, stop the encoder and capture, leave the
		// foreground, mark the mirror as stopped, save any debug dump, then close the display
		// connection last.
		stopNotification();
		if(screenCapture!=null){
			screenCapture.stopScreenCapture();
			screenCapture=null;
		}
		stopForeground(true);
		if (StateGateway.getInstance() != null) {
			StateGateway.getInstance().setMirrorStop();
		}
		if (DebugUtil.shouldRecordScreen(ScreenCastService.this)) {
			if (dumpH264Screen != null) {
				dumpH264Screen.save();
			}
		}
		releaseDisplay();
	}

	/**
	 * Chooses the encoder size from the split count. For example, a split count of 4 gives
	 * 540x960, while a count of 1 gives 1080x1920 if the device supports that H.264 size, and
	 * 720x1280 if not. On later calls, the new portrait size is passed to
	 * OrientationUtil.getSquare with the orientation kept in rec.
	 */
	private void setupResolution(int splitCount) {
		OrientationUtil.rec r;
		if(splitCount>1){
			r=new OrientationUtil.rec(H264SplitScreenWidth_540, H264SplitScreenHeight_960 , Configuration.ORIENTATION_PORTRAIT);
		}else if(PhoneDeviceUtil.isH264SizeSupported(H264Width_1080, H264Height_1920)){
			r=new OrientationUtil.rec(H264Width_1080, H264Height_1920 , Configuration.ORIENTATION_PORTRAIT);
		}else{
			r=new OrientationUtil.rec(H264FallbackWidth_720, H264FallbackHeight_1280 , Configuration.ORIENTATION_PORTRAIT);
		}
		if(rec==null){
			rec = r;
		}else {
			rec = OrientationUtil.getSquare(r, rec.orientation);
		}
	}

	private void setupAndstartBluetoothAudio() {
		((QuattroDisplayBtApi)displayApi).initBtAudioControl(this.getApplicationContext(), new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
				// The Bluetooth profile may connect after a teardown has already cleared
				// displayApi; in that case no retry thread is started.
				if(displayApi==null){
					return;
				}
				if(shouldStartBt()){
					tryStartAudioThread = new ScreenCastService.LooperThread();
					tryStartAudioThread.start();
				}
			}

			@Override
			public void onServiceDisconnected(int profile) {
				stopTryAudioThread();
				if(displayApi!=null){
					displayApi.stopAudio();
				}
			}
		});
	}

	/**
	 * The retry thread is stopped before stopAudio, so a pending retry cannot call startAudio
	 * again on a connection that is being closed.
	 */
	private void releaseDisplay() {
		if(displayApi != null) {
			displayApi.stopDisplaying();
			stopTryAudioThread();
			displayApi.stopAudio();
			displayApi.disconnect();
			displayApi = null;
		}
		displayListener=null;
	}

	/**
	 * True from the start of startScreenCapture until stopScreenCapture clears screenCapture.
	 */
	public boolean isCapturing() {
		if (screenCapture != null) {
			return true;
		}
		return false;
	}

	private void stopNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(STOP_MIRROR_NOTIFICATION_ID);
	}

	private void createDisplayApi(DeviceInfo deviceInfo, int startId, BtInfoItem btInfoItem) {
		// An existing connection is reused, and only a new one gets the Bluetooth variant, which
		// is chosen when the Bluetooth types contain "a2dp".
		if (displayApi == null) {
			if(btInfoItem==null){
				displayApi = new QuattroDisplayApi(buildDisplayApi(deviceInfo));
			}else if(btInfoItem.type.contains("a2dp")){
				displayApi = new QuattroDisplayBtApi(buildDisplayApi(deviceInfo), btInfoItem);
			}else {
				displayApi = new QuattroDisplayApi(buildDisplayApi(deviceInfo));
			}
		}
		startDisplay(intent, startId);

	}

	private void startDisplay(Intent intent, int startId) {
		if(displayApi!=null){
			displayApi.connect();
			displayApi.startDisplaying();
			StateGateway.getInstance().setMirrorStart(displayApi);
			startScreenCapture(intent, startId);
		}
	}

	private DisplayApi buildDisplayApi(DeviceInfo deviceInfo){
		// Every display callback is forwarded first to the wrapped QuattroDisplayApi when it
		// implements DisplayListener, then to the external displayListener, so both see each
		// remote event.
		return (DisplayApi) new DisplayApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo)
				.setDisplayListener(new DisplayApi.DisplayListener() {
					@Override
					public void remoteRequestToStartDisplaying(DisplayApi displayApi, int currentSplitCount, int newIndex) {
						Log.d("displayApi log", "remoteRequestToStartDisplaying");
						if(ScreenCastService.this.displayApi instanceof DisplayApi.DisplayListener){
							ScreenCastService.this.displayApi.remoteRequestToStartDisplaying(displayApi, currentSplitCount, newIndex);
						}
						if(displayListener!=null){
							displayListener.remoteRequestToStartDisplaying(displayApi, currentSplitCount, newIndex);
						}
					}

					@Override
					public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
						Log.d("displayApi log", "remoteRequestToStopDisplaying");
						if(ScreenCastService.this.displayApi instanceof DisplayApi.DisplayListener){
							ScreenCastService.this.displayApi.remoteRequestToStopDisplaying(displayApi);
						}
						// A remote stop request tears down the whole capture and display
						// connection, the floating signal and the wake lock.
						stopCasting();
						if(displayListener!=null){
							displayListener.remoteRequestToStopDisplaying(displayApi);
						}

					}

					@Override
					public void remoteRequestToDisconnect(DisplayApi displayApi) {
						Log.d("displayApi log", "remoteRequestToDisconnect");
						if(ScreenCastService.this.displayApi instanceof DisplayApi.DisplayListener){
							ScreenCastService.this.displayApi.remoteRequestToDisconnect(displayApi);
						}
						// A remote disconnect only reports a display error through StateGateway
						// here; it does not call stopCasting.
						StateGateway.getInstance().anounceDisplayError();
						if(displayListener!=null){
							displayListener.remoteRequestToDisconnect(displayApi);
						}
					}

					@Override
					public void positionDidChange(final DisplayApi displayApi, int currentSplitCount, int nextPosition) {
						Log.d("displayApi log", "positionDidChange");
						if(ScreenCastService.this.displayApi instanceof DisplayApi.DisplayListener){
							ScreenCastService.this.displayApi.positionDidChange(displayApi, currentSplitCount, nextPosition);
						}
						// A move to a split layout, or a missing BLUETOOTH_CONNECT permission,
						// ends any running audio retries.
						if(!shouldStartBt()){
							stopTryAudioThread();
						}
						try {
							displayApi.resendLastImage();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The encoder is restarted at the size for the new split count. For
						// example, a change from 1 to 2 screens drops it from 1080x1920 or
						// 720x1280 to 540x960.
						setupResolution(currentSplitCount);
						screenCapture.restart(rec.width, rec.height);
						if(displayListener!=null){
							displayListener.positionDidChange(displayApi, currentSplitCount, nextPosition);
						}
					}

					@Override
					public void roleDidChange(DisplayApi displayApi, DisplayApi.Role newRole) {
						if(ScreenCastService.this.displayApi instanceof DisplayApi.DisplayListener){
							ScreenCastService.this.displayApi.roleDidChange(displayApi, newRole);
						}
						Log.d("displayApi log", "roleDidChange");
						if(displayListener!=null){
							displayListener.roleDidChange(displayApi, newRole);
						}
					}

				})
				.setConnectionManager(new ConnectionManager() {
					@Override
					public void onConnectionFailed(Api api, Exception e) {
						// Capture and the connection are torn down before the error is announced.
						stopCasting();
						StateGateway.getInstance().anounceDisplayError();
					}
				})
				.build();

	}

	public class ScreenCastBinder extends Binder {
		public ScreenCastService getService() {
			return ScreenCastService.this;
		}
	}

	/**
	 * On Android 12 and later, Bluetooth audio needs the BLUETOOTH_CONNECT runtime permission.
	 * Beyond that, it is only allowed when the display shows one screen, meaning a split count of
	 * 0 or 1.
	 */
	public boolean shouldStartBt(){
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return (displayApi.getSplitCount()<=1);
	}

	private class TryStartAudioRunnable implements Runnable {
		@Override
		public void run(){
			// retryCount is passed before the increment, so the first attempt sees 0. The increment
			// comes first so that a stop inside the attempt leaves the reset count for the next run.
			int count = retryCount++;
			tryToStartAudio(count);
		}
	}

	/**
	 * Runs on the looper thread. Each call with a count below maxTry, and with Bluetooth not yet
	 * connected, calls startAudio and posts the runnable again after retryInterval. Counts 0
	 * through 4 give five attempts.
	 */
	private void tryToStartAudio(final int count) {
		if(displayApi==null){
			stopTryAudioThread();
		}else if(count==maxTry|| (StateGateway.getInstance() != null && StateGateway.getInstance().getBluetoothState()== StateGateway.BluetoothState.CONNECTED)){

			// Toasts must be shown from the main thread, so the debug message is posted to the
			// main looper rather than shown from this looper thread.
			if (DebugUtil.isDebugMode(this)) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						String message="";
						if(count==maxTry){
							message="reached max try. Bluetooth connect failed.";
						}
						if (StateGateway.getInstance() != null && StateGateway.getInstance().getBluetoothState() == StateGateway.BluetoothState.CONNECTED) {
							message="Successfully connect to Bluetooth device";

						}
						Toast.makeText(ScreenCastService.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			}

			stopTryAudioThread();
		}else {
			if (DebugUtil.isDebugMode(this)) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The count is shown starting at 1, so the first attempt shows "count :
						// 1".
						Toast.makeText(ScreenCastService.this, "connect Bluetooth device, count : " + (count + 1), Toast.LENGTH_SHORT).show();
					}
				});
			}
			displayApi.startAudio();
			getLoopHandler().postDelayed(tryStartAudioRunnable,retryInterval);
		}
	}

	/**
	 * Blocks until the looper thread has made its handler. Returns null when no retry thread
	 * exists.
	 */
	protected Handler getLoopHandler() {
		if (tryStartAudioThread != null){
			return tryStartAudioThread.getHandler();
		}
		return null;
	}

	/**
	 * Pending retries are removed before the looper quits. A stop from another thread joins the
	 * looper thread for at most 3 s, and retryCount is reset for the next run.
	 */
	private void stopTryAudioThread(){
		if(tryStartAudioThread != null) {
			getLoopHandler().removeCallbacks(tryStartAudioRunnable);
			tryStartAudioThread.stopLooper();
			try {
				// This stop can run on the looper thread itself, from tryToStartAudio. Joining the
				// current thread would only wait out the full 3 s timeout, so the join is skipped
				// there.
				if (tryStartAudioThread != Thread.currentThread()) {
					tryStartAudioThread.join(3000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			tryStartAudioThread = null;
		}
		retryCount=0;
	}

	private class LooperThread extends Thread{
		/**
		 * Bound to this thread's looper, so everything posted through it, including each retry,
		 * runs on this thread.
		 */
		private Handler handler;
		/**
		 * Kept so that stopLooper can quit this thread's looper from another thread.
		 */
		private Looper myLooper;

		// Waits for run() to make the handler, so a stop right after start finds it.
		protected synchronized Handler getHandler() {
			while (handler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			return handler;
		}

		@Override
		public void run()
		{
			// The handler must be created after Looper.prepare, or it would have no looper on this
			// thread.
			Looper.prepare();
			myLooper = Looper.myLooper();
			handler = new Handler();
			// begin the audio start attempts on this looper
			getLoopHandler().post(tryStartAudioRunnable);

			synchronized (this)
			{
				// Wakes any caller blocked in getHandler now that handler is set.
				notifyAll();
			}
			Looper.loop();
		}

		public void stopLooper()
		{
			if (myLooper != null){
				// quit drops messages that are still pending, so a retry scheduled for later never
				// runs after the stop.
				myLooper.quit();
			}

		}
	}
}
