/*
 * A settings screen for the headset app: it binds its views, shows the saved preferences (warning
 * tone, incoming number announcement, standby minutes, speech voice) and saves user changes. It
 * also shows or hides the hearing conservation row and the firmware update row, based on the
 * service, Bluetooth and headset state. Those rows are refreshed when the screen is created, when
 * mService connects, on resume, and when a local broadcast carries a matching "received_data"
 * string. The hearing conservation switch sends commands through mService's BLE manager. A shared
 * Handler message 1 re-enables that switch after each change, so only one re-enable is pending at
 * a time.
 */
package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.N2Device;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.voice.SpeechManager;
import com.priderio.app.smartheadset.android.utils.AppState;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.CheckSwitchButton;
import com.priderio.app.smartheadset.android.view.DormancyTimeDialog;
import com.priderio.app.smartheadset.android.view.LanguageDialog;
import com.umeng.analytics.MobclickAgent;

import pl.tajchert.nammu.PermissionCallback;

public class AppSettingActivity extends PwmBaseActivity {
	//back
	private View backButton;
	//switch to turn off the warning tone
	private CheckSwitchButton warningToneSwitch;
	//switch for announcing incoming numbers
	private CheckSwitchButton incomingNumberSwitch;
	//standby time, language and evaluate layout
	private View dormancyLayout,languageLayout,evaluateLayout;
	//standby time and voice text
	private TextView dormancyText,languageText;
	//--------------------app update status-----------------------//
	private View updatesReminder,checkForUpdatesLayout;
	private TextView updateText;
	private CheckSwitchButton hearingConservationSwitch;
	//--------------------bluetooth update status--------------------//
	private View updatesBtReminder,checkForBtUpdatesLayout;
	private TextView updateBtText;
	//-------------------hearing conservation and warning tone layouts---------------------//
	private View hearingConservationLayout,warningToneLayout,warningToneHintText;
	//-------------------exit button---------------------//
	private View exitButton;
	/**
	 * Holds the standby minutes shown in dormancyText. Until onCreate loads the saved value it is
	 * 3; after that it changes only when the standby dialog is dismissed.
	 */
	private int dormancyMinutes = 3;
	/**
	 * Keeps the last toast so showToast can cancel it before showing the next one, which stops
	 * repeated taps from queuing toasts.
	 */
	private Toast toast;
	
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy. It acts only on the
	 * string's prefix; a missing extra or an unmatched prefix does nothing.
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getStringExtra("received_data");
			if (data != null) {
				// These four prefixes refresh only the hearing conservation row; the prefixes
				// "BT_STATE_OFF" and "BT_DISCONNECTED" refresh both rows.
				if (data.startsWith("81 84 01") || data.startsWith("81 83 01") || data.startsWith("81 84 02") || data.startsWith("81 83 02")) {
					refreshHearingConservation();
				} else if (data.startsWith("BT_STATE_OFF")) {
					refreshHearingConservation();
					refreshBtUpdateState();
				} else if (data.startsWith("83")) {
					refreshBtUpdateState();
				} else if (data.startsWith("check_bt_version")) {
					refreshBtUpdateState();
				} else if (data.startsWith("BT_DISCONNECTED")) {
					refreshBtUpdateState();
					refreshHearingConservation();
				}
			}
		}
	};
	
	/**
	 * Message 1 is the only one handled and re-enables the hearing conservation switch; with arg1
	 * 1, the fallback after a toggle, it resets the switch to the headset's state first. Every
	 * sender removes pending 1s first, so one re-enable is ever queued.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// refreshHearingConservation disables the switch again and schedules a plain
				// message 1 for 1000 ms later. So the 5 s fallback re-enables the switch one
				// second after it resets it.
				if (msg.arg1 == 1) {
					refreshHearingConservation();
					break;
				}
				if (hearingConservationSwitch != null) {
					hearingConservationSwitch.setEnabled(true);
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});
	
	private void showToast(Context context, String txt, int time) {
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(context, txt, time);
		toast.show();
	}
	
	private void setHearingConservationChecked(boolean b) {
		if (hearingConservationSwitch != null) {
			hearingConservationSwitch.setChecked(b);
		}
	}
	
	/**
	 * Maps the saved voice name to its display string. A name not in this list leaves the previous
	 * text in place.
	 */
	private void updateTtsVoiceText() {
		String voiceMode = AppUtils.getTtsVoiceName(this);
		if (voiceMode.equals("xiaoyan")) {
			languageText.setText(getResources().getString(R.string.tts_xiaoyan));
		} else if (voiceMode.equals("xiaoyu")) {
			languageText.setText(getResources().getString(R.string.tts_xiaoyu));
		} else if (voiceMode.equals("xiaomei")) {
			languageText.setText(getResources().getString(R.string.tts_xiaomei));
		} else if (voiceMode.equals("xiaolin")) {
			languageText.setText(getResources().getString(R.string.tts_xiaolin));
		} else if (voiceMode.equals("xiaoqi")) {
			languageText.setText(getResources().getString(R.string.tts_xiaoqi));
		} else if (voiceMode.equals("vixf")) {
			languageText.setText(getResources().getString(R.string.tts_vixf));
		} else if (voiceMode.equals("vixy")) {
			languageText.setText(getResources().getString(R.string.tts_vixy));
		}
	}
	
	private void checkForAppUpdate() {

		// An update is offered only when a newer app exists; otherwise
		// the toast shows the current app version.
		if (SmartHeadsetAppliaction.getInstance().isAppUpdateAvailable()) {
			AppUtils.openAppUpdate(this);
		} else {
			showToast(this, getResources().getString(R.string.update_status_no)+"V"+AppUtils.getAppVersionName(this), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Three cases, checked in order. If a Bluetooth update is reported, it asks for the location
	 * and Bluetooth-admin permissions and opens the update screen only when the headset is
	 * connected; a refusal does nothing. Otherwise, a connected N2 device shows its formatted
	 * version code. Otherwise, the version is shown from the stored device, if one exists.
	 */
	private void checkForBtUpdate() {
		if (SmartHeadsetAppliaction.getInstance().getBtVersion() != null && SmartHeadsetAppliaction.getInstance().getBtVersion().isUpdate()) {
			checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, new PermissionCallback() {
				
				@Override
				public void permissionRefused() {
				}
				
				@Override
				public void permissionGranted() {
					if (mService.getHeadsetConnection().isConnected()) {
						startActivity(getBtUpdateIntent(AppSettingActivity.this));
					} else {
						Toast.makeText(AppSettingActivity.this, getString(R.string.bluetooth_headset_disconnected_reconnect), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if(mService != null && mService.isN2Device() && mService.getHeadsetConnection().isConnected()){
			int versionCode = SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode();
			// The code is split into three parts: code/10000, then (code%10000)/100, then
			// code%100. For 10203: 10203/10000=1, 203/100=2, 10203%100=3, which gives "V1.2.3".
			showToast(this, getString(R.string.update_status_no)+"V"+versionCode/10000+"."+versionCode%10000/100+"."+versionCode%100, Toast.LENGTH_SHORT);
		}else {
			int vc = SmartHeadsetAppliaction.getInstance().getN2Device() != null ? SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode() : 0;
			// Version codes above 9 show the device's own software version string, with a
			// lowercase "v", instead of the formatted code.
			if (SmartHeadsetAppliaction.getInstance().getN2Device() != null && vc > 9) {
				showToast(this, getString(R.string.update_status_no)+"v"+SmartHeadsetAppliaction.getInstance().getN2Device().getSwVer(), Toast.LENGTH_SHORT);
			} else {
				N2Device n2Device = SmartHeadsetAppliaction.getInstance().getN2Device();
				if(n2Device == null){
					showToast(this, getString(R.string.update_status_no), Toast.LENGTH_SHORT);
					return;
				}
				// Here the code is 0..9, so only the last part is non-zero: code 7 gives "v0.0.7".
				int versionCode = n2Device.getVersionCode();
				String versionStr = versionCode/10000 + "." + versionCode%10000/100 + "." + versionCode%100;
				showToast(this, getString(R.string.update_status_no)+"v"+versionStr, Toast.LENGTH_SHORT);
			}
		}
	}

	/** The firmware update screen of the linked headset's model. */
	public static Intent getBtUpdateIntent(Context context) {
		// Product models 14 and 12 open E1026UpdateActivity, model 16 opens S1001UpdateActivity,
		// and any other model opens E1020UpdateActivity.
		Intent intent = null;
		if(SmartHeadsetAppliaction.getInstance().getDeviceInfo().getProductModel() == 14 || SmartHeadsetAppliaction.getInstance().getDeviceInfo().getProductModel() == 12)
			intent = new Intent(context, E1026UpdateActivity.class);
		else if(SmartHeadsetAppliaction.getInstance().getDeviceInfo().getProductModel() == 16)
			intent = new Intent(context, S1001UpdateActivity.class);
		else
		    intent = new Intent(context, E1020UpdateActivity.class);
		return intent;
	}

	/**
	 * Two separate decisions. The row is visible only while all five conditions hold. The red
	 * reminder and its text depend on a pending update, a connected data channel and a connected
	 * headset. Visibility is set only when it differs from the current value.
	 */
	private void refreshBtUpdateState() {
		if (mService != null && SmartHeadsetAppliaction.getInstance().isBtUpdateSupported() && mService.isBluetoothEnabled() && SmartHeadsetAppliaction.getInstance().isHeadsetConnected()&&SmartHeadsetAppliaction.getInstance().isVersionChecked()) {
			if (checkForBtUpdatesLayout != null && checkForBtUpdatesLayout.getVisibility() != View.VISIBLE)
				checkForBtUpdatesLayout.setVisibility(View.VISIBLE);
		} else {
			if (checkForBtUpdatesLayout != null && checkForBtUpdatesLayout.getVisibility() != View.GONE)
				checkForBtUpdatesLayout.setVisibility(View.GONE);
		}
		if (SmartHeadsetAppliaction.getInstance().getBtVersion() != null && SmartHeadsetAppliaction.getInstance().getBtVersion().isUpdate() && mService != null && mService.isBluetoothEnabled() && mService.isDataChannelConnected() && isHeadsetConnected()) {
			if (updatesBtReminder != null && updatesBtReminder.getVisibility() != View.VISIBLE)
				updatesBtReminder.setVisibility(View.VISIBLE);
			updateBtText.setText(getResources().getString(R.string.there_are_new_updates));
		} else {
			if (updatesBtReminder != null && updatesBtReminder.getVisibility() != View.GONE)
				updatesBtReminder.setVisibility(View.GONE);
			// The text is set in both branches, so it always matches whether the reminder is
			// visible.
			updateBtText.setText(getResources().getString(R.string.update_status_no));
		}
		
	}

	/**
	 * When mService is null, the device mode is used as it is. When mService exists, a lost data
	 * channel, Bluetooth being off, or an unsupported headset forces state 0.
	 */
	private void refreshHearingConservation() {
		//1 supported and opened, 2 supported and closed, 0 not supported
		int state = SmartHeadsetAppliaction.getInstance().getN2Device().getMode();
		if (mService != null && (!mService.isDataChannelConnected() || !mService.isBluetoothEnabled() || !mService.isHeadsetSupported())) {
			state = 0;
		} 
		
		// State 0 hides the row; states 1 and 2 show the row and set the switch.
		if (state == 0) {
			if (hearingConservationLayout != null && hearingConservationLayout.getVisibility() != View.GONE)
				hearingConservationLayout.setVisibility(View.GONE);
			// Even with state 0, the command is still sent whenever the data channel is connected,
			// for example when Bluetooth is on but the headset is unsupported.
			if (mService != null && mService.isDataChannelConnected()) {
				mService.getBleManager().sendCommand(AppUtils.hexToBytes("810401"));
			}
		} else if (state == 1) {
			if (hearingConservationLayout != null && hearingConservationLayout.getVisibility() != View.VISIBLE)
				hearingConservationLayout.setVisibility(View.VISIBLE);
			// setChecked fires the switch listener, which returns early because the mode already
			// matches, so no command goes back to the headset.
			setHearingConservationChecked(true);
		} else if (state == 2) {
			if (hearingConservationLayout != null && hearingConservationLayout.getVisibility() != View.VISIBLE)
				hearingConservationLayout.setVisibility(View.VISIBLE);
			setHearingConservationChecked(false);
		}
		// After every refresh the switch stays disabled for 1 s. removeMessages(1) also drops a
		// pending 5 s toggle fallback, which is replaced by this plain re-enable.
		if (hearingConservationSwitch != null) {
			hearingConservationSwitch.setEnabled(false);
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	public boolean isHeadsetConnected() {
		// Returns false when the service or its headset connection is null.
		return mService != null && mService.getHeadsetConnection() != null ? mService.getHeadsetConnection().isConnected():false;
	}
	/**
	 * refresh switches
	 */
	public void refreshSwitches(){
		// Does nothing before onCreate has bound both switches. Once the listeners are attached, a
		// changed value here also goes through them and is saved again.
		if(incomingNumberSwitch==null||warningToneSwitch==null)
			return;
		incomingNumberSwitch.setChecked(AppUtils.isBroadcastIncomingNumber(AppSettingActivity.this));
		warningToneSwitch.setChecked(AppUtils.isWarningTone(AppSettingActivity.this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_setting_layout);

		backButton = findViewById(R.id.back_btn);
		warningToneLayout = findViewById(R.id.warning_tone_layout);
		warningToneHintText = findViewById(R.id.warning_tone_hint_text);
		dormancyLayout = findViewById(R.id.dormancy_layout);
		languageLayout = findViewById(R.id.language_layout);
		warningToneSwitch = (CheckSwitchButton) findViewById(R.id.warning_tone_btn);
		evaluateLayout=findViewById(R.id.evaluate_layout);
		dormancyText =(TextView) findViewById(R.id.dormancy_tv);
		languageText =(TextView) findViewById(R.id.language_tv);
		updateText = (TextView) findViewById(R.id.update_text);
		hearingConservationLayout = findViewById(R.id.hearing_conservation_layout);
		updatesBtReminder = findViewById(R.id.updates_bt_reminder);
		checkForBtUpdatesLayout = findViewById(R.id.check_for_bt_updates_layout);
		updateBtText = (TextView) findViewById(R.id.update_bt_text);
		exitButton = findViewById(R.id.exit_btn);
		hearingConservationSwitch = (CheckSwitchButton) findViewById(R.id.hearing_conservation_btn);
		dormancyMinutes = AppUtils.getDormancyTime(this);
		// The saved minutes fill the %s slot of the "minute" format string.
		dormancyText.setText(String.format(getResources().getString(R.string.minute), ""+dormancyMinutes));
		incomingNumberSwitch = (CheckSwitchButton) findViewById(R.id.incoming_number_btn);
		updatesReminder = findViewById(R.id.updates_reminder);
		checkForUpdatesLayout = findViewById(R.id.check_for_updates_layout);
		//keep the switch disabled for a moment; the handler enables it again
		hearingConservationSwitch.setEnabled(false);
		handler.removeMessages(1);
		// The first re-enable comes after 2000 ms, longer than the 1000 ms used by later
		// refreshes.
		handler.sendEmptyMessageDelayed(1, 2000);
		// Runs before the listeners are attached, so loading the saved values does not save them
		// back.
		refreshSwitches();
		updateTtsVoiceText();
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The evaluate row and the exit button share this listener but reach default, so
				// clicking them does nothing.
				switch (v.getId()) {
				case R.id.back_btn:
					finish();
					break;
				//-------------------------------------------//
				case R.id.check_for_updates_layout:
					checkForAppUpdate();
					break;
				case R.id.check_for_bt_updates_layout:
					checkForBtUpdate();
					break;
				case R.id.dormancy_layout:{
					final DormancyTimeDialog dormancyDialog = new DormancyTimeDialog(AppSettingActivity.this, R.style.dialog);
					dormancyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Runs however the dialog closes, and saves whatever minutes the
							// dialog holds at that moment.
							dormancyMinutes = dormancyDialog.getDormancyMinutes();
							dormancyText.setText(String.format(getResources().getString(R.string.minute), ""+dormancyMinutes));
							AppUtils.saveDormancyTime(AppSettingActivity.this, dormancyMinutes);
						}
					});
					// Seeding the dialog with the current value means closing it without a change
					// saves the same minutes again.
					dormancyDialog.setDormancyMinutes(dormancyMinutes);
					dormancyDialog.show();
				}
					break;
				case R.id.language_layout:{
					final LanguageDialog languageDialog = new LanguageDialog(AppSettingActivity.this, R.style.dialog);
					languageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							updateTtsVoiceText();
							//play voice when switch voice format
							SpeechManager.getInstance(AppSettingActivity.this).speak(getResources().getString(R.string.hello_world), null);
						}
					});
					languageDialog.loadSelection();
					languageDialog.show();
				}
					break;
					
				default:
					break;
				}
			}
		};
		
		backButton.setOnClickListener(listener);
		dormancyLayout.setOnClickListener(listener);
		languageLayout.setOnClickListener(listener);
		evaluateLayout.setOnClickListener(listener);
		checkForUpdatesLayout.setOnClickListener(listener);
		checkForBtUpdatesLayout.setOnClickListener(listener);
		exitButton.setOnClickListener(listener);
		hearingConservationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A switch set to the headset's own state (a status report) sends nothing.
				if (SmartHeadsetAppliaction.getInstance().getN2Device().getMode() == (isChecked ? 1 : 2)) {
					return;
				}
				// The switch stays disabled until a status report refreshes it, which gives a 1 s
				// re-enable, or until the 5 s fallback resets it to the headset's mode.
				hearingConservationSwitch.setEnabled(false);
				
				handler.removeMessages(1);
				// obtainMessage(1, 1, 0) gives what=1 and arg1=1, the fallback case in the
				// handler.
				handler.sendMessageDelayed(handler.obtainMessage(1, 1, 0), 5000);
				if (mService != null) {
					// With the data channel down, no command is sent, and the fallback puts the
					// switch back after 5 s.
					if (mService.isDataChannelConnected()) {
						if (isChecked) {
							mService.getBleManager().sendCommand(AppUtils.hexToBytes("810301"));
						} else {
							mService.getBleManager().sendCommand(AppUtils.hexToBytes("810302"));
						}
					}
				}
			}
		});
		
		warningToneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Updates the app-wide voice flag and the saved preference together.
				SmartHeadsetAppliaction.getInstance().setVoiceEnabled(isChecked);
				AppUtils.saveWarningTone(AppSettingActivity.this, isChecked);
			}
		});
		
		incomingNumberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtils.saveBroadcastIncomingNumber(AppSettingActivity.this, isChecked);
			}
		});

		// Both rows are drawn once before the receiver starts delivering updates.
		refreshHearingConservation();
		refreshBtUpdateState();
		mLBM.registerReceiver(dataReceiver, new IntentFilter("com.priderio.app.smartheadset.android.bluetooth.headset.received_data"));
		//Control layout not applicable
		if (AppState.businessType == 0) {
			warningToneLayout.setVisibility(View.GONE);
			warningToneHintText.setVisibility(View.GONE);
			dormancyLayout.setVisibility(View.GONE);
			languageLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered with mLBM in onCreate.
		mLBM.unregisterReceiver(dataReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics page that onResume started, named after the class.
		MobclickAgent.onPageEnd(getClass().getName());
	}
	
	@Override
	protected void onResume() {
		// Refreshes the firmware row each time the screen returns, before the base class resumes.
		refreshBtUpdateState();
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
	}
	
	@Override
	protected void onServiceConnected() {
		refreshBtUpdateState();
		refreshHearingConservation();
		if (SmartHeadsetAppliaction.getInstance().isHeadsetConnected()) {
			// A connected N2 device requests a version check using its version code and product
			// model. Otherwise a check runs only once versions are checked, no Bluetooth version
			// is known yet and a positive version code is stored.
			if(mService.isN2Device() && mService.getHeadsetConnection().isConnected()){
				if(SmartHeadsetAppliaction.getInstance().getDeviceInfo() != null)
					AppUtils.checkE1020BtVersion(SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode(), SmartHeadsetAppliaction.getInstance().getDeviceInfo().getProductModel(), mLBM);
			}else if (SmartHeadsetAppliaction.getInstance().isHeadsetConnected() && SmartHeadsetAppliaction.getInstance().isVersionChecked() && SmartHeadsetAppliaction.getInstance().getBtVersion() == null && SmartHeadsetAppliaction.getInstance().getN2Device() != null && SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode() > 0) {
				AppUtils.checkBtVersion(SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode(), mLBM);
			}
		}
		// The app update reminder and its text follow the application's update flag, and the text
		// is set in both cases.
		if (SmartHeadsetAppliaction.getInstance().isAppUpdateAvailable()) {
			if (updatesReminder != null && updatesReminder.getVisibility() != View.VISIBLE)
				updatesReminder.setVisibility(View.VISIBLE);
			updateText.setText(getResources().getString(R.string.there_are_new_updates));
		} else {
			if (updatesReminder != null && updatesReminder.getVisibility() != View.GONE)
				updatesReminder.setVisibility(View.GONE);
			updateText.setText(getResources().getString(R.string.update_status_no));
		}
		// The base class callback runs only after this screen has updated its own state.
		super.onServiceConnected();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-reads the saved switch values whenever the window regains focus, for example after a
		// dialog or another screen closes.
		if(hasFocus){
			//Refresh switches
			refreshSwitches();
		}
	}
}
