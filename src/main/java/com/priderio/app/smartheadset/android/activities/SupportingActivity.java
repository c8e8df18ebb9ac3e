package com.priderio.app.smartheadset.android.activities;

/**
 * Burn-in help screen, opened from the burn-in page. Its caller uses the screen alone, so it has
 * no members of its own beyond the common base.
 */
public class SupportingActivity extends PwmBaseActivity {
}
