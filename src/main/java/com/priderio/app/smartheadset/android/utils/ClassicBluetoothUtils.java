/*
 * Finds and connects a classic Bluetooth headset and keeps a GAIA control link to it.
 * connectIfEnabled looks for a named device already connected on the HEADSET, A2DP or HEALTH
 * profile and broadcasts it, falling back to discovery. connectDevice requests HEADSET and A2DP
 * proxies whose listener connects the chosen device by reflection. connectGaiaLink opens the GAIA
 * link, whose events arrive on gaiaHandler: a link-up starts polling status commands every 10 s,
 * battery replies become a percentage for the UI handler, and a teardown can schedule a reconnect
 * to the stored address. The gaiaConnected flag is shared by all these paths and gates polling,
 * sending and reconnecting.
 */
package com.priderio.app.smartheadset.android.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.csr.gaia.android.library.Gaia;
import com.csr.gaia.android.library.GaiaCommand;
import com.csr.gaia.android.library.GaiaLink;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.voice.SpeechManager;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class ClassicBluetoothUtils {
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Candidate devices collected through addDevice; connectFirstDevice takes index 0 and
	 * removeConnectedDevice drops the current device, matched by equals.
	 */
	private ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	private Context context;
	/**
	 * Device both profile listeners act on; connectDevice sets it before requesting proxies
	 * because the listeners read it when the service connects.
	 */
	private BluetoothDevice connectedDevice;
	private BluetoothHeadset headsetProfile;
	private BluetoothA2dp a2dpProfile;
	private GaiaLink gaiaLink;
	private GaiaCommand gaiaCommand;
	private Handler uiHandler;
	/**
	 * Raw value built from the battery reply, before conversion to a percentage.
	 */
	private int batteryLevel;
	/**
	 * Set from outside through setConnecting; while true connectDevice does nothing.
	 */
	private boolean connecting = false;
	private boolean gaiaConnected = false;
	private Handler reconnectHandler = new Handler();
	/**
	 * Last address passed to connectGaiaLink, reused by reconnectTask; an empty value means no
	 * reconnect is tried.
	 */
	private String btAddress = "";
	/**
	 * Set when a 0x0202 acknowledgement tears the link down and cleared by startPolling on the
	 * next link-up; only while it is true does a DISCONNECTED message schedule a reconnect.
	 */
	private boolean reconnectOnDisconnect = false;
	
	public ClassicBluetoothUtils(Context context, Handler uiHandler) {
		DebugLog.debug("ender", "MyClassicBluetoothUtils");
		this.context = context;
		this.uiHandler = uiHandler;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Runs once per requested profile. It keeps one proxy per profile by closing the older one
	 * when the service hands out a different proxy. It then calls connect(BluetoothDevice) by
	 * reflection only if connectedDevice is not yet connected on that profile.
	 */
	private BluetoothProfile.ServiceListener connectListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int profile) {
            // do nothing
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
        	DebugLog.debug("ender", "Bluetooth onServiceConnected");
            try {
				if (profile == BluetoothProfile.HEADSET) {
				    if (headsetProfile != null && headsetProfile != proxy) bluetoothAdapter.closeProfileProxy(profile, headsetProfile);
				    headsetProfile = (BluetoothHeadset) proxy;
				    if (headsetProfile != null) {
				    	if (headsetProfile.getConnectionState(connectedDevice) != BluetoothProfile.STATE_CONNECTED) {
				    		Method connect = headsetProfile.getClass().getMethod("connect", BluetoothDevice.class);
				    		connect.invoke(headsetProfile, connectedDevice);
				    	}
				    }
				} else if (profile == BluetoothProfile.A2DP) {
				    if (a2dpProfile != null && a2dpProfile != proxy) bluetoothAdapter.closeProfileProxy(profile, a2dpProfile);
				    a2dpProfile = (BluetoothA2dp) proxy;
				    if (a2dpProfile != null) {
				    	if (a2dpProfile.getConnectionState(connectedDevice) != BluetoothProfile.STATE_CONNECTED) {
				    		try {
					    		Method connect = a2dpProfile.getClass().getMethod("connect", BluetoothDevice.class);
					    		connect.invoke(a2dpProfile, connectedDevice);
				    		} catch (Exception e) {
				    			// Only an A2DP connect failure is reported: a toast is shown, the
				    			// loading view is closed and message 61 is sent, with pending
				    			// copies removed first so the UI gets one. A HEADSET failure
				    			// reaches the outer catch and is only printed.
				    			if (context != null) {
				    				Toast.makeText(context, context.getString(R.string.bt_connect_exception), Toast.LENGTH_LONG).show();
					    		}
				    			AppUtils.dismissLoading();
						    	if (uiHandler != null) {
						    		uiHandler.removeMessages(61);
						    		uiHandler.sendEmptyMessage(61);
						    	}
				    		}
				    	}
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
    
    /**
     * Mirror of connectListener with the same proxy bookkeeping, but it invokes disconnect by
     * reflection only when the device is currently connected on that profile.
     */
    private BluetoothProfile.ServiceListener disconnectListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int profile) {
            // do nothing
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
        	DebugLog.debug("ender", "Bluetooth onServiceConnected");
            try {
				if (profile == BluetoothProfile.HEADSET) {
				    if (headsetProfile != null && headsetProfile != proxy) bluetoothAdapter.closeProfileProxy(profile, headsetProfile);
				    headsetProfile = (BluetoothHeadset) proxy;
				    if (headsetProfile != null) {
				    	if (headsetProfile.getConnectionState(connectedDevice) == BluetoothProfile.STATE_CONNECTED) {
				    		Method connect = headsetProfile.getClass().getMethod("disconnect", BluetoothDevice.class);
				    		connect.invoke(headsetProfile, connectedDevice);
				    	}
				    }
				} else if (profile == BluetoothProfile.A2DP) {
				    if (a2dpProfile != null && a2dpProfile != proxy) bluetoothAdapter.closeProfileProxy(profile, a2dpProfile);
				    a2dpProfile = (BluetoothA2dp) proxy;
				    if (a2dpProfile != null) {
				    	if (a2dpProfile.getConnectionState(connectedDevice) == BluetoothProfile.STATE_CONNECTED) {
				    		Method connect = a2dpProfile.getClass().getMethod("disconnect", BluetoothDevice.class);
				    		connect.invoke(a2dpProfile, connectedDevice);
				    	}
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
   
	/**
	 * Created with the no-argument constructor, so it posts pollTask to the looper of the thread
	 * that builds this object.
	 */
	private Handler pollHandler = new Handler();
	/**
	 * Removing before posting keeps a single pending run, every 10 s, while the link is up; the
	 * next link-up starts it again.
	 */
	private Runnable pollTask = new Runnable() {
       public void run() {
    	   sendStatusRequests();
    	   pollHandler.removeCallbacks(this);
    	   if (gaiaConnected) {
               pollHandler.postDelayed(this, 10000);
    	   }
       }
    };
    
	/**
	 * Receives GaiaLink events keyed by msg.what through GaiaLink.Message.valueOf; UNHANDLED
	 * messages carry a GaiaCommand reply in msg.obj.
	 */
	Handler gaiaHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (GaiaLink.Message.valueOf(msg.what)) {
			case UNHANDLED:
				handleGaiaMessage(msg);
				break;
			case CONNECTED:
				startPolling();
				break;
			case DISCONNECTED:
				try {
					// The link is closed here even though it reported a disconnect. The finally
					// block clears the flag and, if requested, schedules the reconnect whether or
					// not closing failed.
					gaiaLink.disconnect();
				} catch (IOException e) {
					DebugLog.debug("ender", "Disconnect failed: " + e.getMessage());
				} finally {
					gaiaConnected = false;
					if (reconnectOnDisconnect) {
						reconnectHandler.removeCallbacks(reconnectTask);
						// Removing first keeps a single pending reconnect, which fires 6500 ms
						// later.
						reconnectHandler.postDelayed(reconnectTask, 6500);
					}
				}
				break;
			case ERROR:
				gaiaConnected = false;
				break;
			}
		}
	};
	/**
	 * Reconnects to the stored address only when it is non-empty and no link is up; a failure is
	 * logged and not retried from here.
	 */
	private Runnable reconnectTask = new Runnable() {
		public void run() {
			if (!"".equalsIgnoreCase(btAddress) && !gaiaConnected) {
				try {
					gaiaLink.connect(btAddress);
				} catch (IOException e) {
					e.printStackTrace();
					DebugLog.debug("ender", "Error when reconnecting device: " + e.getMessage());
				}
			}
		}
	};
	/**
	 * Acts only on acknowledgements with SUCCESS status; any other reply is stored in gaiaCommand
	 * and otherwise ignored.
	 */
	private void handleGaiaMessage(Message msg) {
		gaiaCommand = (GaiaCommand) msg.obj;
		Gaia.Status status = gaiaCommand.getStatus();
		int cmdId = gaiaCommand.getCommand();

		if (gaiaCommand.isAcknowledgement() && status == Gaia.Status.SUCCESS) {
			switch (cmdId) {
			case 0x0202:
				try {
					if (gaiaConnected) {
						// Set before disconnecting so that the later DISCONNECTED message
						// schedules a reconnect.
						reconnectOnDisconnect = true;
						gaiaLink.disconnect();
					}
				} catch (IOException e) {
				}
				gaiaConnected = false;
				break;
			case 0x0302:
				if (gaiaCommand.getByte(0) == 0) {
					// A status byte of 0 means the next two bytes hold the value, high byte first.
					// Masking with 0xFF stops negative bytes from sign-extending, so bytes 0x0E
					// and 0x10 give 3600.
					batteryLevel = ((0xFF & gaiaCommand.getByte(1)) << 8)
							| (0xFF & gaiaCommand.getByte(2));
				} else {
					batteryLevel = 0;
				}
				// Maps 3000..4200 onto 0..100 with integer division: 3600 gives 600*100/1200 = 50.
				// Values outside that range give results outside 0..100; the 0 from a non-zero
				// status gives -250.
				int battery = (batteryLevel-3000)*100/1200;
				SmartHeadsetAppliaction.getInstance().setBatteryLevel(battery);
				// Message 56 carries the percentage as text, for example "50%", while the
				// SmartHeadsetAppliaction singleton keeps the number.
				Message msg1 = new Message();
				msg1.what = 56;
				msg1.obj = battery+"%";
				uiHandler.sendMessage(msg1);
				Log.d("ender", "_____________________mBattery = " + batteryLevel);
				break;
			}
		}
	}
	
	/**
	 * Creates the GaiaLink once and reuses it afterwards, but sets the receive handler on every
	 * call; any exception is swallowed.
	 */
	private void initGaiaLink() {
		try {
			if (gaiaLink == null) {
				gaiaLink = new GaiaLink();
			}
			gaiaLink.setReceiveHandler(gaiaHandler);
		} catch (Exception e) {
			
		}
	}
	
	private void connectConnectedDevice() {
		// A value of -1 means no profile is connected.
		int connectedProfile = -1;
		if (bluetoothAdapter != null) {
			int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
			int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
			int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
			// HEADSET is checked first, then A2DP, then HEALTH; only the first connected profile
			// is queried for its devices.
			if (headset == BluetoothProfile.STATE_CONNECTED) {
				connectedProfile = BluetoothProfile.HEADSET;
			} else if (a2dp == BluetoothProfile.STATE_CONNECTED) {
				connectedProfile = BluetoothProfile.A2DP;
			} else if (health == BluetoothProfile.STATE_CONNECTED) {
				connectedProfile = BluetoothProfile.HEALTH;
			}
			if (connectedProfile == -1 || context == null) {
				startDiscovery();
				return;
			}
			
			// The proxy arrives asynchronously, so the discovery fallback for the no-device case
			// runs inside the callback.
			bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
				
				@Override
				public void onServiceDisconnected(int arg0) {
					startDiscovery();
				}
				
				@Override
				public void onServiceConnected(int arg0, BluetoothProfile proxy) {
					// This local list shadows the deviceList field: it holds the devices the proxy
					// reports as connected, not the collected candidates.
					List<BluetoothDevice> deviceList = proxy.getConnectedDevices();
					if (deviceList != null && deviceList.size() > 0) 
					{
						for (BluetoothDevice device : deviceList) 
						{
							// The first device with a non-empty name becomes connectedDevice and
							// is broadcast with STATE_CONNECTED; any later devices are skipped.
							if (device.getName() != null && !device.getName().isEmpty()) {
								DebugLog.debug("ender", "Bluetooth pairedDevices Name = " + device.getName()
										+ "  Address = " + device.getAddress());
								
								connectedDevice = device;
								Intent devicesIntent = new Intent("com.priderio.app.smartheadset.android.bluetooth.connected");
								devicesIntent
										.putExtra(
												BluetoothAdapter.EXTRA_CONNECTION_STATE,
												BluetoothProfile.STATE_CONNECTED);
								devicesIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,
										device);
								context.sendBroadcast(devicesIntent);
								return;
							}
						}
						// no connected device has a name
						startDiscovery();
					} else startDiscovery();
				}
			}, connectedProfile);
		} else startDiscovery();
	}
	
	private void startDiscovery() {
		// Does nothing without a Bluetooth adapter
		  if (bluetoothAdapter != null)
		    bluetoothAdapter.startDiscovery();
	}
	
	/**
	 * Marks the link up, cancels any reconnect request and runs the first poll after 1 s; pollTask
	 * then repeats every 10 s while gaiaConnected stays true.
	 */
	private void startPolling() {
	       gaiaConnected = true;
	       reconnectOnDisconnect = false;
	       pollHandler.removeCallbacks(pollTask);
	       pollHandler.postDelayed(pollTask, 1000);
	   }
	/**
	 * Sends a fixed batch of commands, all with first argument 0x0a, some with int[] or byte[]
	 * payloads. An IOException abandons the rest of the batch until the next poll.
	 */
	private void sendStatusRequests() {
	   if (gaiaConnected) {
	       try {
	    	   gaiaLink.sendCommand(0x0a, 0x0292);
	    	   gaiaLink.sendCommand(0x0a, 0x0300);
	    	   gaiaLink.sendCommand(0x0a, 0x0301);
	    	   gaiaLink.sendCommand(0x0a, 0x0302);
	    	   gaiaLink.sendCommand(0x0a, 0x0711, new int[]{ 0x02, 0x99});
	    	   gaiaLink.sendCommand(0x0a, 0x0711, new int[]{ 0x02, 0x93});
	    	   gaiaLink.sendCommand(0x0a, 0x0711, new int[]{ 0x02, 0xb9});
	    	   gaiaLink.sendCommand(0x0a, 0x0287);
	    	   gaiaLink.sendCommand(0x0a, 0x0282);
	    	   byte[] params = { 0x00, 0x2f, 0x00, 0x00 };
	    	   gaiaLink.sendCommand(0x0a, 0x0712, params);
	    	   gaiaLink.sendCommand(0x0a, 0x01a0);
	       } catch (IOException e) { e.printStackTrace(); }
	   }

}
		
	/**
	 * Null devices are ignored and duplicates are kept.
	 */
	public void addDevice(BluetoothDevice device) {
		if (device != null) {
			deviceList.add(device);
		}
	}
	
	/**
	 * Stores the address even when a link is already up, so reconnectTask uses the latest one. The
	 * flag is set as soon as connect returns without an exception, before any CONNECTED message
	 * arrives.
	 */
	public void connectGaiaLink(String btAddress) {
		DebugLog.debug("ender", "connectGaiaLink btAddress" + btAddress);
		if (gaiaLink == null) {
			initGaiaLink();
		}
		this.btAddress = btAddress;
		if (btAddress != null && !gaiaConnected) {
			try {
				gaiaLink.connect(btAddress);
				gaiaConnected = true;
			} catch (IOException e) {
				e.printStackTrace();
				gaiaConnected = false;
			}
		}
	}
	
	/**
	 * With no adapter a spoken message is played. With Bluetooth off and check true, message 21
	 * goes to the UI handler after 2 s, replacing any pending one. Otherwise it searches for an
	 * already connected device.
	 */
	public void connectIfEnabled(boolean check) {
		if (bluetoothAdapter == null) {
			SpeechManager.getInstance(context).speak("Device does not support Bluetooth", null);
		} else if (!bluetoothAdapter.isEnabled()) {
			DebugLog.debug("ender", "Bluetooth is not enabled ");
			if (check && uiHandler != null) {
				uiHandler.removeMessages(21);
				uiHandler.sendEmptyMessageDelayed(21, 2000);
			}
		} else {
			connectConnectedDevice();
		}
	}
	
	public boolean isBluetoothEnabled() {
		return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
	}
	
	/**
	 * Ignored for a null device, a missing adapter or while connecting is set. Discovery is
	 * cancelled first, then HEADSET and A2DP proxies are requested, and connectListener connects
	 * the device on each.
	 */
	public void connectDevice(BluetoothDevice device) {
		if (device != null && bluetoothAdapter != null && !connecting) {
			bluetoothAdapter.cancelDiscovery();
			connectedDevice = device;
			initGaiaLink();
			DebugLog.debug("ender", "Bluetooth connectBluetoothDevice");
			bluetoothAdapter.getProfileProxy(context, connectListener,
					BluetoothProfile.HEADSET);
			bluetoothAdapter.getProfileProxy(context, connectListener,
					BluetoothProfile.A2DP);
		}
	}
	
	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}
	
	public boolean isDiscovering() {
		return (bluetoothAdapter != null && bluetoothAdapter.isDiscovering());
	}
	
	public void cancelDiscovery() {
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
	}
	
	public void setConnectedDevice(BluetoothDevice btDevice) {
		connectedDevice = btDevice;
	}
	
	public void setGaiaConnected(boolean connected) {
		this.gaiaConnected = connected;
	}
	
	/**
	 * Connects the first collected device; on an empty list nothing happens.
	 */
	public void connectFirstDevice() {
		DebugLog.debug("ender", "connectBluetoothDevice 1More Devices size = " + deviceList.size());
		if (deviceList.size() > 0) {
			BluetoothDevice device = deviceList.get(0);
			connectDevice(device);
		}
	}
	
	public void removeConnectedDevice() {
		if (deviceList.size() > 0 && connectedDevice != null) {
			deviceList.remove(connectedDevice);
		}
	}
	
	/**
	 * True only when no devices are collected and no discovery is running.
	 */
	public boolean isIdle() {
		return deviceList.size() == 0 && !isDiscovering();
	}
	
	/**
	 * Same profile search and broadcast as connectConnectedDevice, but with no discovery fallback:
	 * if no profile is connected, or no named device is found, it simply ends.
	 */
	public void checkOurBluetoothConnected() {
		int connectedProfile = -1;
		DebugLog.debug("ender", "isOurBluetoothConnected");
		if (bluetoothAdapter != null) {
			int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
			int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
			int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
			if (headset == BluetoothProfile.STATE_CONNECTED) {
				connectedProfile = BluetoothProfile.HEADSET;
			} else if (a2dp == BluetoothProfile.STATE_CONNECTED) {
				connectedProfile = BluetoothProfile.A2DP;
			} else if (health == BluetoothProfile.STATE_CONNECTED) {
				connectedProfile = BluetoothProfile.HEALTH;
			}
			if (connectedProfile == -1 || context == null) {
				return;
			}
			DebugLog.debug("ender", "isOurBluetoothConnected flag = " + connectedProfile);
			bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
				
				@Override
				public void onServiceDisconnected(int arg0) {
					DebugLog.debug("ender", "isOurBluetoothConnected getProfileProxy onServiceDisconnected");
				}
				
				@Override
				public void onServiceConnected(int arg0, BluetoothProfile proxy) {
					
					List<BluetoothDevice> deviceList = proxy.getConnectedDevices();
					if (deviceList != null && deviceList.size() > 0) 
					{
						for (BluetoothDevice device : deviceList) 
						{
							if (device.getName() != null && !device.getName().isEmpty()) {
								connectedDevice = device;
								DebugLog.debug("ender", "isOurBluetoothConnected getProfileProxy onServiceConnected");
								Intent devicesIntent = new Intent("com.priderio.app.smartheadset.android.bluetooth.connected");
								devicesIntent
										.putExtra(
												BluetoothAdapter.EXTRA_CONNECTION_STATE,
												BluetoothProfile.STATE_CONNECTED);
								devicesIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,
										device);
								context.sendBroadcast(devicesIntent);
								break;
							}
						}
					}
				}
			}, connectedProfile);
		}
	}
	
	public BluetoothDevice getConnectedDevice() {
		return connectedDevice;
	}

	/**
	 * The flag is cleared whether or not disconnect throws.
	 */
	public void disconnectGaia() {
		if (gaiaLink != null) {
			try {
				gaiaLink.disconnect();
				gaiaConnected = false;
			} catch (Exception e) {
				e.printStackTrace();
				gaiaConnected = false;
			}
		}
	}
	
	/**
	 * Appends the last two colon-separated address groups, joined, to the name: groups ending in
	 * 44 and 55 give "Name(4455)". The result is empty without a device or with fewer than three
	 * groups.
	 */
	public String getDeviceLabel() {
		String btLabel = "";
		if (connectedDevice != null) {
			String bluetoothAddress = connectedDevice.getAddress();
			String[] btAddresses = bluetoothAddress.split(":");
			if (btAddresses.length > 2) {
				btLabel = connectedDevice.getName() + "(" + btAddresses[btAddresses.length - 2] 
						+ btAddresses[btAddresses.length - 1] + ")";
			}
		}
		return btLabel;
	}
	
}
