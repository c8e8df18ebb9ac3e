/*
 * Base activity that, once a layout is set, binds its views with ButterKnife and takes a
 * screen-bright wake lock, both undone in onDestroy; the back key goes through closeScreen, which
 * finishes the activity unless a subclass overrides it.
 */
package com.priderio.app.smartheadset.android.activities;

import android.content.Context;
import android.os.PowerManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class WakeLockActivity extends PwmBaseActivity {

	private PowerManager.WakeLock mWakeLock;
	private Unbinder unbinder;

	void setKeepScreenOn(Context context, boolean keepOn) {
		if (keepOn) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");
				// The timeout is 10 * 60 * 1000 = 600000 ms, so the lock lapses after ten minutes
				// even if it is never released.
				mWakeLock.acquire(10 * 60 * 1000);
			}
		} else {
			if (mWakeLock != null) {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				mWakeLock = null;
			}
		}
	}

	protected void closeScreen() {
		finish();
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	@Override
	protected void onDestroy() {
		if (unbinder != null) {
			unbinder.unbind();
		}
		super.onDestroy();
		setKeepScreenOn(getApplicationContext(), false);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		unbinder = ButterKnife.bind(this);
		setKeepScreenOn(getApplicationContext(), true);
	}
}
