/*
 * Builds the headset, burn-in, music, download and WeChat helpers in onCreate and tears them down
 * in onDestroy; most public methods are thin wrappers over those helpers. Events arrive by three
 * paths: messages from BluetoothConnector and WechatReplier through the main-looper handler,
 * system and app broadcasts through systemReceiver, and GATT callbacks through gattEvents. Each
 * event becomes calls on the helpers plus local broadcasts to the screens. The headset button
 * arrives through the MediaSession callback, where a long press drives recording with two timed
 * stops. State shared with the rest of the app lives on the SmartHeadsetAppliaction instance.
 */
package com.priderio.app.smartheadset.android.pwm.pcm;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.ixderex.music.model.MusicList;
import com.ixderex.music.onlinedata.CloundManager;
import com.ixderex.music.onlinedata.FreshMusicManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.ble.HeadsetGattManager;
import com.priderio.app.smartheadset.android.bluetooth.DeviceEventListener;
import com.priderio.app.smartheadset.android.bluetooth.HeadsetBleClient;
import com.priderio.app.smartheadset.android.callback.DataListener;
import com.priderio.app.smartheadset.android.database.MusicDao;
import com.priderio.app.smartheadset.android.download.MusicDownloadManager;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.entities.WechatContact;
import com.priderio.app.smartheadset.android.playaudio.PlaybackControl;
import com.priderio.app.smartheadset.android.player.MusicPlayer;
import com.priderio.app.smartheadset.android.player.MusicPlayer2;
import com.priderio.app.smartheadset.android.player.MusicService;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.BluetoothConnector;
import com.priderio.app.smartheadset.android.utils.BurningUtil;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;
import com.priderio.app.smartheadset.android.utils.NotificationBox;
import com.priderio.app.smartheadset.android.utils.WechatReplier;
import com.priderio.app.smartheadset.android.voice.Recorder;
import com.priderio.app.smartheadset.android.voice.SpeechManager;

import java.util.ArrayList;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.MyDfuService;

/**
 * The app's central service: started in the foreground by the application and bound by every
 * screen through LocalBinder. It owns the headset link, the burn-in engine, the music player,
 * downloads and the WeChat voice reply, hands each call on to them, and turns their events into
 * the local broadcasts the screens wait for.
 */
public class PwmService extends Service implements Handler.Callback {

	/**
	 * Prefix of every app-defined action this service sends or listens for.
	 */
	private static final String P = "com.priderio.app.smartheadset.android.";
	private static final int NOTIFICATION_ID = 2541;
	/** Burn models as the burn screen numbers them; each is the SoundPlayer sound it plays. */
	private static final int MIX_BURNING = 5;
	private static final int[] MIX_SOUNDS = {0, 1, 2, 3, 7};

	private final IBinder binder = new LocalBinder();
	private Handler handler;
	private SmartHeadsetAppliaction app;
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private BluetoothConnector bluetoothConnector;
	private HeadsetGattManager gattManager;
	private HeadsetBleClient headsetBleClient;
	private BurningUtil burningUtil;
	private MusicPlayer2 player;
	private MusicService musicService;
	private MusicDownloadManager downloadManager;
	private MusicDao musicDao;
	private WechatReplier replier;
	private MediaSession mediaSession;
	private DataListener dataListener;

	/**
	 * Stays -1 until a model is set; while it is -1, startPlayAudio lets BurningUtil choose the
	 * sound itself.
	 */
	private int burnModel = -1;
	/**
	 * Position in MIX_SOUNDS used while the mixed model is selected; nextMixModel cycles it.
	 */
	private int mixIndex = 0;
	/**
	 * Overwritten in onCreate by the BurningUtil duration. setBurnTime changes it, and
	 * applyBurnTime pushes it as the remaining time.
	 */
	private long totalTime = 432000;
	/**
	 * True only after setRestPlaying(true) turns sound on during a rest; both rest broadcasts
	 * reset it.
	 */
	private boolean restPlaying = false;
	private String recordingPath;
	/**
	 * Non-zero while a reply is being recorded. It holds the start time in milliseconds for
	 * getLongPressCount and tells the button-up handler that a recording is still open.
	 */
	private long recordingStart = 0;
	/**
	 * Ensures that a held button starts exactly one recording, however many repeat events follow.
	 */
	private boolean keyLongPressed = false;

	public class LocalBinder extends Binder {
		public PwmService getService() {
			return PwmService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DebugLog.debug("xjp", "PwmService onCreate");
		app = SmartHeadsetAppliaction.getInstance();
		startForeground(NOTIFICATION_ID, NotificationBox.getInstance(this).getForegroundNotification(
				getString(R.string.app_name), getString(R.string.notification_text_running)));
		// Main-looper handler with this service as its callback; BluetoothConnector and
		// WechatReplier receive it and report back through handleMessage.
		handler = new Handler(Looper.getMainLooper(), this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		bluetoothConnector = new BluetoothConnector(this, handler);
		bluetoothConnector.setContext(this);
		gattManager = new HeadsetGattManager(this);
		headsetBleClient = new HeadsetBleClient(this);
		gattManager.setListener(gattEvents);
		// the TWS earbuds answer on the vendor characteristic: that goes to the update screen too
		gattManager.setDataStore(new HeadsetGattManager.DataStore() {
			@Override
			public void save(String address, byte[] data) {
				if (dataListener != null) {
					dataListener.onData(address, data);
				}
			}
		});
		// gattEvents is attached to both gattManager and headsetBleClient, so it receives
		// callbacks from both links.
		headsetBleClient.setListener(gattEvents);
		burningUtil = new BurningUtil(this);
		// Replaces the 432000 default with the duration BurningUtil holds.
		totalTime = burningUtil.getDuration();
		player = new MusicPlayer2(this);
		musicService = new MusicService(this);
		musicService.initManagers(true);
		downloadManager = MusicDownloadManager.getInstance(this);
		musicDao = new MusicDao(this);
		replier = new WechatReplier(this, handler);
		mediaSession = new MediaSession(this, "PwmService");
		mediaSession.setCallback(mediaButtonCallback);

		IntentFilter systemFilter = new IntentFilter();
		systemFilter.addAction(P + "burn.rest_start");
		systemFilter.addAction(P + "burn.rest_end");
		systemFilter.addAction(P + "burn.stop.onclick");
		systemFilter.addAction(P + "burn.playbtn.onclick");
		// Adds one .onclick action per notification button; systemReceiver handles them.
		for (String button : new String[]{"ting.collectedbtn", "music.stop", "ting.playbtn", "ting.previousbtn", "ting.nextbtn"}) {
			systemFilter.addAction(P + button + ".onclick");
		}
		systemFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		systemFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		systemFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		systemFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		systemFilter.addAction(BluetoothDevice.ACTION_FOUND);
		systemFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		systemFilter.addAction(P + "bluetooth.connected");
		systemFilter.addAction("com.xtremeprog.sdk.ble.device_found");
		AppUtils.registerAppReceiver(this, systemReceiver, systemFilter);
		IntentFilter localFilter = new IntentFilter(P + "pwmservice.stop");
		localFilter.addAction(P + "register_media_button_receiver");
		// These two actions arrive only through LocalBroadcastManager, so localReceiver hears only
		// senders inside the app.
		broadcastManager.registerReceiver(localReceiver, localFilter);
		// The first connection check is scheduled after every receiver is registered.
		bluetoothConnector.scheduleConnectionCheck();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky: if the process is killed, the system recreates the service and calls this again,
		// possibly with a null intent, which is not read here.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		DebugLog.debug("xjp", "PwmService onDestroy");
		unregisterReceiver(systemReceiver);
		broadcastManager.unregisterReceiver(localReceiver);
		// Drops pending replyHint and replyLimit runs and any queued connector messages, so none
		// of them fires into released helpers.
		handler.removeCallbacksAndMessages(null);
		burningUtil.stopAndReset();
		burningUtil.removeUpdates();
		player.releasePlayback();
		replier.stopReplying();
		mediaSession.release();
		bluetoothConnector.clearContext(this);
		bluetoothConnector.destroy();
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * Events of the headset managers (BluetoothConnector), the WeChat replier and its tones (24: a
	 * tone has ended, the next message follows).
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Values not listed return false, which leaves the message to the Handler's own
		// handleMessage.
		switch (msg.what) {
			// Both 13 and 24 advance the replier to its next message.
			case 13:
			case 24:
				replier.processNextMessage();
				break;
			case 19:
				sendReceivedData((String) msg.obj);
				break;
			case 21:
				bluetoothConnector.setAutoConnect(true);
				break;
			case 25:
				replier.speakMessage();
				break;
			case 26:
				replier.stopReplying();
				break;
			case 50:
				bluetoothConnector.scanLeDevice(true);
				break;
			case 54:
				sendLocal(new Intent(P + "reflash.headset"));
				break;
			case 55:
				// the headset has restarted into DFU mode: the update screen's firmware goes over Nordic DFU
				BluetoothDevice dfuDevice = (BluetoothDevice) msg.obj;
				// The image is read from ota.hex in the firmware directory and sent as an
				// application update through MyDfuService.
				new DfuServiceInitiator(dfuDevice.getAddress()).setDeviceName(dfuDevice.getName())
						.setBinOrHex(DfuBaseService.TYPE_APPLICATION, DeviceConstants.firmwareDir + "/ota.hex").start(this, MyDfuService.class);
				break;
			case 56:
			case 57:
				burningUtil.postNotificationUpdate(300);
				break;
			case 61:
				sendConnectError(true);
				break;
			default:
				return false;
		}
		return true;
	}

	private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Rest begins: the resting flag goes on, sound stops and the rest timer runs.
			// restPlaying is cleared so that sound chosen during an earlier rest is not reported.
			if ((P + "burn.rest_start").equals(action)) {
				burningUtil.setResting(true);
				restPlaying = false;
				burningUtil.pausePlayback();
				burningUtil.startRestTimer();
			} else if ((P + "burn.rest_end").equals(action)) {
				burningUtil.setResting(false);
				restPlaying = false;
				burningUtil.resumePlaybackWithAlarm();
			} else if ((P + "burn.stop.onclick").equals(action)) {
				stopPlayAudio();
				// Besides stopping burn-in, the click is handed on to the application.
				app.sendMessage(action);
			} else if ((P + "burn.playbtn.onclick").equals(action)) {
				// Three-way toggle: if playing, pause; if no sound has been chosen yet (id below
				// 0), start fresh; otherwise resume where it paused.
				if (isPlaying()) {
					pausePlayAudio();
				} else if (burningUtil.getSoundId() < 0) {
					startPlayAudio();
				} else {
					resumePlayAudio();
				}
			} else if ((P + "ting.collectedbtn.onclick").equals(action)) {
				player.onCollectClick(new MusicPlayer2.CollectCallback() {
					@Override
					public void onCollectResult(boolean isCollected) {
						player.updateNotification();
					}
				});
			} else if ((P + "music.stop.onclick").equals(action)) {
				player.stopPlayback();
				NotificationBox.getInstance(PwmService.this).removePlayNotification();
			} else if ((P + "ting.playbtn.onclick").equals(action)) {
				player.togglePlayPause();
			} else if ((P + "ting.previousbtn.onclick").equals(action)) {
				player.playPrevious();
			} else if ((P + "ting.nextbtn.onclick").equals(action)) {
				player.playNextItem();
			} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				// The number is spoken only while the phone is ringing, a number is given, a
				// headset is connected and the announce setting is on.
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
						&& number != null && isHeadsetConnected() && AppUtils.isBroadcastIncomingNumber(PwmService.this)) {
					SpeechManager.getInstance(PwmService.this).speak(number, null);
				}
			} else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
				// Registering for this sticky action delivers the current plug state at once; that
				// first intent reports no change, so it is skipped.
				if (isInitialStickyBroadcast()) {
					return;
				}
				boolean plugged = intent.getIntExtra("state", 0) == 1;
				// Unplugging pauses burn-in only when no Bluetooth headset is carrying the sound
				// either.
				if (!plugged && !isHeadsetConnected()) {
					burningUtil.pausePlayback();
				}
				sendLocal(new Intent(P + (plugged ? "headset.on" : "headset.off")));
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					onHeadsetLost("BT_STATE_OFF", "bt.off");
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only devices that AppUtils accepts as ours are connected; other discoveries are
				// ignored.
				if (device != null && AppUtils.isOurBluetooth(device)) {
					bluetoothConnector.connectDevice(device);
				}
			} else if ("com.xtremeprog.sdk.ble.device_found".equals(action)) {
				// a headset advertising its model and id (HeadsetBluetoothManager's scan): the app's device, on the
				// headset link; after the TWS update screen's prepare step, an earbud advertising in OTA mode
				DeviceInfo info = new DeviceInfo();
				// The boolean result decides whether this scan record is used at all.
				boolean advertised = info.setBluetoothDevice((BluetoothDevice) intent.getParcelableExtra("DEVICE"), intent.getByteArrayExtra("SCAN_RECORD"));
				if (advertised && gattManager.isOtaMode()) {
					gattManager.onEarbudFound(info.getDevice().getAddress());
				} else if (advertised && !headsetBleClient.isConnected()) {
					app.setDeviceInfo(info);
					app.getAppState().resetCurrHeadset(info.getDeviceID(), info.getName(), true, true);
					headsetBleClient.setProductModel(info.getProductModel());
					headsetBleClient.connect(info.getDevice().getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				app.setSearching(false);
				// When discovery ends with no connect in progress, the connector drops its link.
				// When a connect is in progress but no headset is connected, the screens get a
				// connect error with found set to false.
				if (!bluetoothConnector.isConnecting()) {
					bluetoothConnector.disconnect();
				} else if (!isHeadsetConnected()) {
					sendConnectError(false);
				}
			} else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)
					|| (P + "bluetooth.connected").equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// System A2DP intents carry EXTRA_STATE; when it is absent, EXTRA_CONNECTION_STATE
				// is used, and -1 when neither is present, which matches neither branch below.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
						intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1));
				if (state == BluetoothProfile.STATE_CONNECTED && device != null) {
					bluetoothConnector.forgetDevice(device);
					app.setDeviceAddress(device.getAddress());
					app.setHeadsetConnected(true);
					app.setSearching(false);
					// Devices that AppUtils marks as Bluetooth devices are joined by address; any
					// other device starts a scan.
					if (AppUtils.isBtDevice(device)) {
						bluetoothConnector.connectByAddress(device.getAddress());
					} else {
						bluetoothConnector.startScan();
					}
					sendLocal(new Intent(P + "reflash.headset"));
				} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
					onHeadsetLost("BT_DISCONNECTED", "bt.disconnect");
				}
				// Only the system A2DP change is forwarded, as the package-bound
				// bluetooth.connection broadcast; the app's own bluetooth.connected intent is not
				// echoed back.
				if (!(P + "bluetooth.connected").equals(action)) {
					Intent connection = new Intent(P + "bluetooth.connection");
					connection.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state);
					connection.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
					connection.setPackage(getPackageName());
					sendBroadcast(connection);
				}
			}
		}
	};

	/**
	 * Events of the GATT links (TWS and N2): data goes to the update screen's listener.
	 */
	private final DeviceEventListener gattEvents = new DeviceEventListener() {
		@Override
		public void onConnectionStateChanged(BluetoothDevice device, boolean connected) {
			// the N2 headset is on line while its headset link is up (isN2Device); that link's coming
			// up or going down is the headset's data link, as the 802 headset's is (menu, Settings)
			boolean linked = headsetBleClient.isConnected();
			// The device argument is not read; the link state comes from headsetBleClient. Only a
			// change against the N2 online flag updates the running flag, and when the link comes
			// up it also sends BLE_CONNECTED.
			if (linked != app.getN2Device().isOnLine()) {
				app.setPwmRunning(linked);
				if (linked) {
					sendReceivedData("BLE_CONNECTED");
				}
			}
			app.getN2Device().setOnLine(linked);
			sendLocal(new Intent(P + "reflash.headset"));
		}

		@Override
		public void onDeviceStatus(BluetoothDevice device, int state) {
		}

		@Override
		public void onDeviceName(BluetoothDevice device, String devName) {
		}

		@Override
		public void onDeviceData(BluetoothDevice device, byte[] data) {
			if (dataListener != null) {
				dataListener.onData(device.getAddress(), data);
			}
		}

		@Override
		public void onDeviceEvent(BluetoothDevice device, int event) {
		}
	};

	private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action must be register_media_button_receiver, the only other one in
			// localFilter; it activates the session so media buttons reach mediaButtonCallback.
			if ((P + "pwmservice.stop").equals(intent.getAction())) {
				stopSelf();
			} else {
				mediaSession.setActive(true);
			}
		}
	};

	/**
	 * The headset button: a short press reads the next WeChat message (or toggles the music), a
	 * long press records a voice reply, sent when the button is let go.
	 */
	private final MediaSession.Callback mediaButtonCallback = new MediaSession.Callback() {
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
			KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the hook and play/pause keys are handled here; other keys, and intents without
			// a key event, get the default handling.
			if (event == null || (event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK
					&& event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
				return super.onMediaButtonEvent(mediaButtonIntent);
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// A repeat count above 0 means the key is being held, so the first repeat starts
				// recording.
				if (event.getRepeatCount() > 0 && !keyLongPressed) {
					keyLongPressed = true;
					startRecording();
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyLongPressed) {
					keyLongPressed = false;
					// replyLimit may already have stopped the recording at 60 s and zeroed
					// recordingStart; in that case, letting go does nothing more.
					if (recordingStart > 0) {
						stopRecording();
					}
				} else if (app.getWechatContacts() != null && !app.getWechatContacts().isEmpty()) {
					replier.processNextMessage();
				} else {
					player.togglePlayPause();
				}
			}
			// Both the down and up events of the handled keys return true, so they go no further.
			return true;
		}
	};

	/** A reply is at most 60 s long; the last 10 s are announced. */
	private final Runnable replyHint = new Runnable() {
		@Override
		public void run() {
			replier.speakReplyHint();
		}
	};

	private final Runnable replyLimit = new Runnable() {
		@Override
		public void run() {
			stopRecording();
		}
	};

	private void startRecording() {
		// The replier is silenced before the recorder starts.
		replier.stopReplying();
		recordingPath = Recorder.getInstance().startRecording();
		recordingStart = System.currentTimeMillis();
		// The hint runs at 50 s and the forced stop at 60 s, both through the main handler.
		handler.postDelayed(replyHint, 50000);
		handler.postDelayed(replyLimit, 60000);
		sendLocal(new Intent(P + "wx.start.recording"));
	}

	private void stopRecording() {
		// Cancels both timers, so a release before 60 s leaves no stop pending for a later
		// recording.
		handler.removeCallbacks(replyHint);
		handler.removeCallbacks(replyLimit);
		Recorder.getInstance().stopRecording();
		recordingStart = 0;
		sendLocal(new Intent(P + "wx.end.recording"));
		// The path saved by startRecording is passed to the replier before it sends the voice
		// message.
		replier.setRecordingFileName(recordingPath);
		replier.sendVoice();
	}

	private void sendLocal(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	private void sendReceivedData(String data) {
		Intent intent = new Intent(P + "bluetooth.headset.received_data");
		intent.putExtra("received_data", data);
		sendLocal(intent);
	}

	private void sendConnectError(boolean found) {
		Intent intent = new Intent(P + "bluetooth.headset.connect.error");
		intent.putExtra("found", found);
		sendLocal(intent);
	}

	/**
	 * Bluetooth went off or the headset dropped: burn-in pauses and the screens are told.
	 */
	private void onHeadsetLost(String receivedData, String action) {
		// The app flag is cleared first, so isHeadsetConnected below is true only for a wired
		// headset, and burn-in keeps playing through one.
		app.setHeadsetConnected(false);
		app.setPwmRunning(false);
		if (!isHeadsetConnected()) {
			burningUtil.pausePlayback();
		}
		sendReceivedData(receivedData);
		sendLocal(new Intent(P + action));
		sendLocal(new Intent(P + "reflash.headset"));
	}

	private int soundOf(int model) {
		// Model 5 plays the sound at mixIndex, and every other model plays the sound with its own
		// number. For example, mixIndex 4 gives sound 7, and model 2 gives sound 2.
		return model == MIX_BURNING ? MIX_SOUNDS[mixIndex] : model;
	}

	// ---------------------------------------------------------------- headset link

	public boolean isHeadsetConnected() {
		// True for a wired headset or when the app's Bluetooth flag is set.
		return audioManager.isWiredHeadsetOn() || app.isHeadsetConnected();
	}

	public boolean isConnected() {
		return isHeadsetConnected();
	}

	public boolean isHeadsetAvailable() {
		return bluetoothConnector.getDevice() != null;
	}

	public boolean isPaired() {
		return bluetoothConnector.getDevice() != null;
	}

	public boolean isBluetoothEnabled() {
		return bluetoothConnector.isBluetoothEnabled();
	}

	public boolean isDataChannelConnected() {
		return app.isPwmRunning();
	}

	public boolean isReady() {
		return isDataChannelConnected();
	}

	public boolean isWorn() {
		return isHeadsetConnected();
	}

	public boolean isStable() {
		return isReady() && !bluetoothConnector.isBonded();
	}

	public boolean isHeadsetSupported() {
		return bluetoothConnector.hasValidDevice();
	}

	public boolean isOneMoreHeadset() {
		return bluetoothConnector.isHeadsetConnected();
	}

	public boolean isOurBleDevice() {
		return bluetoothConnector.isHeadsetConnected();
	}

	public boolean isOurBleBluetooth() {
		return bluetoothConnector.isSupportedDevice();
	}

	public boolean isBleActive() {
		return bluetoothConnector.isSupported() && !isDataChannelConnected();
	}

	public boolean isBluetoothOnly() {
		return !bluetoothConnector.isSupported();
	}

	public boolean isN2Device() {
		return app.getN2Device().isOnLine();
	}

	public void startBluetooth() {
		// When Bluetooth is off, an app-only bluetooth.event broadcast is sent; auto-connect is
		// switched on in either case.
		if (!isBluetoothEnabled()) {
			Intent intent = new Intent(P + "bluetooth.event");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
		bluetoothConnector.setAutoConnect(true);
	}

	public void startConnect() {
		bluetoothConnector.setAutoConnect(false);
	}

	public void startScan() {
		bluetoothConnector.startScan();
	}

	public void startDiscovery() {
		// Searching is flagged before startBluetooth runs; ACTION_DISCOVERY_FINISHED and a
		// connected A2DP device clear it.
		app.setSearching(true);
		startBluetooth();
	}

	public void setConnected(boolean connected) {
		app.setHeadsetConnected(connected);
		sendLocal(new Intent(P + "reflash.headset"));
	}

	public void notifySearchResult(boolean paused) {
		bluetoothConnector.setNotifyEnabled(paused);
	}

	public void checkHeadset() {
		bluetoothConnector.scheduleConnectionCheck();
	}

	public void onButtonClick() {
		bluetoothConnector.scheduleConnectionCheck();
	}

	public boolean isUpdateSupported() {
		return isHeadsetSupported();
	}

	public void releaseHeadset() {
		bluetoothConnector.release();
	}

	public BluetoothConnector getBleManager() {
		return bluetoothConnector;
	}

	public HeadsetBleClient getHeadsetConnection() {
		return headsetBleClient;
	}

	public HeadsetGattManager getTwsOtaManager() {
		return gattManager;
	}

	public void setDataListener(DataListener listener) {
		dataListener = listener;
	}

	// ---------------------------------------------------------------- burn-in

	public int getBurnModel() {
		return burnModel;
	}

	public void setBurnModel(int model) {
		burnModel = model;
	}

	public void applyBurnModel() {
		burningUtil.setSoundId(soundOf(burnModel));
		burningUtil.changeModel();
	}

	public void nextMixModel() {
		// Cycles through the five mix sounds, so index 4 wraps to 0.
		mixIndex = (mixIndex + 1) % MIX_SOUNDS.length;
	}

	public void setBurnType(int type) {
		app.getAppState().setBurnType(type);
	}

	public void setBurnTime(long time) {
		totalTime = time;
	}

	public void applyBurnTime() {
		// The remaining time is reset to the full totalTime, so applying it mid-run restarts the
		// countdown.
		burningUtil.setRemainingTime(totalTime);
		burningUtil.pushStateToService();
		burningUtil.postNotificationUpdate(300);
	}

	public void startBurn(boolean play) {
		// The time is always reset first; sound starts only when play is true.
		applyBurnTime();
		if (play) {
			startPlayAudio();
		}
	}

	public void stopBurn() {
		burningUtil.stopPlayback();
	}

	public long getTotalTime() {
		return totalTime;
	}

	public long getRemainingTime() {
		return burningUtil.getRemainingTime();
	}

	public int getBurnPhase() {
		return burningUtil.currentPhase();
	}

	public int getPhaseProgress() {
		return burningUtil.getProgressPercent();
	}

	public boolean isPlaying() {
		return burningUtil.isPlaying();
	}

	public boolean isFinished() {
		return burningUtil.isCompleted();
	}

	public void setFinished(boolean finished) {
		burningUtil.setCompleted(finished);
	}

	public void startPlayAudio() {
		// With no model chosen (burnModel -1), BurningUtil picks the sound. Otherwise the model's
		// sound is set, so the mix model uses the current mixIndex.
		if (burnModel < 0) {
			burningUtil.changeSound();
		} else {
			burningUtil.setSoundId(soundOf(burnModel));
		}
		burningUtil.startPlayback();
	}

	public void pausePlayAudio() {
		burningUtil.pausePlayback();
	}

	public void resumePlayAudio() {
		burningUtil.resumePlaybackWithAlarm();
	}

	public void resetPlayAudio() {
		// Ends playback, refills the time and clears completion, leaving burn-in ready for a new
		// start.
		burningUtil.overPlayback();
		burningUtil.setRemainingTime(totalTime);
		burningUtil.setCompleted(false);
	}

	public void stopPlayAudio() {
		burningUtil.stopAndReset();
	}

	public void onPlayStarted() {
		player.pauseIfPlaying();
	}

	public void saveState() {
		// BurningUtil's state is pushed before the app state saves the burn info.
		burningUtil.pushStateToService();
		app.getAppState().saveBurnInfo();
	}

	public boolean isResting() {
		return burningUtil.isResting();
	}

	public long getRestEndTime() {
		return burningUtil.getRestAlarmTime();
	}

	public boolean isRestPlaying() {
		// True only while a rest sound was chosen and BurningUtil is still playing.
		return restPlaying && burningUtil.isPlaying();
	}

	public void setRestPlaying(boolean play) {
		restPlaying = play;
		if (play) {
			burningUtil.resumePlayback();
		} else {
			burningUtil.pausePlayback();
		}
	}

	public void setPlayAudioListener(PlaybackControl listener) {
		burningUtil.setAudioPlayer(listener);
	}

	public void setDataCaptureListener(Visualizer.OnDataCaptureListener listener) {
		burningUtil.setCaptureListener(listener);
	}

	// ---------------------------------------------------------------- WeChat voice reply

	public int getLongPressCount() {
		// Whole seconds since recording began, or 0 when no recording is running; for example,
		// 12.7 s gives 12.
		return recordingStart > 0 ? (int) ((System.currentTimeMillis() - recordingStart) / 1000) : 0;
	}

	public int getRecordPosition() {
		return (int) Recorder.getInstance().getMaxAmplitude();
	}

	public boolean hasWxButton() {
		return bluetoothConnector.isHeadsetConnected() && isDataChannelConnected();
	}

	public boolean isRecordingReady() {
		return hasWxButton() && isHeadsetConnected();
	}

	public WechatContact getCurrentReplier() {
		return replier.findCurrentContact();
	}

	public void startWxBinding() {
		replier.requestWechatAuth();
	}

	/**
	 * Without the phone state permission no incoming number can be announced.
	 */
	public void onPhoneStateRequestCanceled() {
		AppUtils.saveBroadcastIncomingNumber(this, false);
	}

	// ---------------------------------------------------------------- music and downloads

	public MusicPlayer2 getPlayer() {
		return player;
	}

	public MusicService getDownloadHelper() {
		return musicService;
	}

	public MusicPlayer getController() {
		return player.getEngine();
	}

	public MusicDao getFavoriteManager() {
		return musicDao;
	}

	public CloundManager getCloudManager() {
		// Fetched from the OnlineManagerEngine singleton on every call rather than held by the
		// service.
		return OnlineManagerEngine.getInstance(this).getCloundManager(this);
	}

	public com.ixderex.music.download.DownloadManager getDownloadManager() {
		return musicService.getDownloadManager();
	}

	public MusicList getOnlineMusicList() {
		return musicService.getHotMusicList();
	}

	public void setMusicListener(FreshMusicManager.FreshMusicListener listener) {
		// Setting the listener also starts a hot-music load that reports to it.
		musicService.loadHotMusic(1, true, listener);
	}

	public void setAllowMobilePlay(boolean allowed) {
		player.setMobileNetworkAllowed(allowed);
		// The player is resumed only when mobile playback is allowed; disallowing makes no resume
		// call.
		if (allowed) {
			player.resumePlayer();
		}
	}

	public ArrayList<MusicInfo> getDownloadList() {
		return downloadManager.getMusicList();
	}

	public boolean startDownload(MusicInfo info) {
		return downloadManager.startDownload(info);
	}

	public boolean removeDownload(MusicInfo info) {
		return downloadManager.cancelDownload(info);
	}

	public void resetDownloads() {
		downloadManager.stopAll();
	}
}
