/*
 * Dialog with two actions whose meaning depends on the shared DeviceConstants.sessionIndex. When
 * it is 0, the first action confirms exit: it releases the activity's controller, removes the
 * verify notification, pauses downloads, stops the PWM service and finishes the activity, while
 * the second only closes the dialog. When it is 1, the first action clears preferences and
 * restarts the main activity in a fresh task, and the second stops the service and ends the
 * process. setupButtons must run before showing, since it inflates the layout and binds the
 * clicks.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.BurningActivity;
import com.priderio.app.smartheadset.android.activities.MainActivity;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;
import com.priderio.app.smartheadset.android.utils.NotificationBox;
import com.ixderex.music.download.DownloadManager;

public class ExitDialog extends Dialog {

	private BurningActivity activity;
	private TextView switchAccountView;
	private TextView exitView;

	public ExitDialog(BurningActivity activity, int theme) {
		super(activity, theme);
		this.activity = activity;
	}

	/**
	 * A non-null listener replaces the built-in handling of the first action only; the second
	 * action keeps its built-in handling in every case.
	 */
	public void setupButtons(View.OnClickListener clickListener) {
		setContentView(R.layout.exiting);
		switchAccountView = (TextView) findViewById(R.id.switch_account);
		exitView = (TextView) findViewById(R.id.exit);

		// For sessionIndex 0 the two views are relabelled as confirm and cancel; other values keep
		// the layout's texts.
		if (DeviceConstants.sessionIndex == 0) {
			switchAccountView.setText(activity.getResources().getString(
					R.string.confirm_exit));
			exitView.setText(activity.getResources().getString(R.string.cancel));
		}

		if (clickListener == null) {
			switchAccountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DeviceConstants.sessionIndex == 0) {
						if (activity != null && activity.controller != null) {
							activity.controller.release();
						}

						NotificationBox.getInstance(activity)
								.removeVerifyNotification();
						DownloadManager.getInstance(activity).pauseAllDownload();
						SmartHeadsetAppliaction.getInstance().stopPwmService();

						dismiss();
						if (activity != null) {
							activity.finish();
						}
					} else if (DeviceConstants.sessionIndex == 1) {
						AppUtils.clearPreferences(activity);
						dismiss();
						// NEW_TASK with CLEAR_TASK removes every activity in the current task, so
						// the main activity starts alone and Back cannot return here.
						Intent homeIntent = new Intent(activity,
								MainActivity.class);
						homeIntent
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						homeIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						activity.startActivity(homeIntent);
					}
				}
			});
		} else {
			switchAccountView.setOnClickListener(clickListener);
		}

		exitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DeviceConstants.sessionIndex == 0) {
					dismiss();
				} else if (DeviceConstants.sessionIndex == 1) {
					NotificationBox.getInstance(activity)
						.removeVerifyNotification();
				dismiss();
				
				activity.stopService(new Intent(activity, PwmService.class));
				DebugLog.debug("ender",
						"Dialog stopPwmService");
				
				activity.finish();
				SmartHeadsetAppliaction.getInstance().stopPwmService();
				
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());

				}
			}
		});
	}
}
