package com.priderio.app.smartheadset.android.activities;

/**
 * Settings screen of the E1020 headset, opened from the side menu. Its caller uses the screen
 * alone, so it has no members of its own beyond the common base.
 */
public class E1020SettingActivity extends PwmBaseActivity {
}
