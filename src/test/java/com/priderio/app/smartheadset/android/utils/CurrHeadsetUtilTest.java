/*
 * Robolectric test that CurrHeadsetUtil stores a headset and its burn time through BurnDao. It
 * also checks that a fresh instance reset to the same headset reads that time back. The utility's
 * work finishes asynchronously, so each step waits on a local broadcast count or on a direct
 * database read.
 */
package com.priderio.app.smartheadset.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.priderio.app.smartheadset.android.database.BurnDao;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrHeadsetUtilTest {

	/**
	 * Counts local "update.burn.db" broadcasts across the whole test. The one receiver stays
	 * registered, so the second reset brings it to 2.
	 */
	private int updates;

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
	 * posted broadcasts reach the receiver. The final assert fails the test if the condition never
	 * holds.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void remembersAHeadsetAndItsBurnTime() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				updates++;
			}
		}, new IntentFilter("com.priderio.app.smartheadset.android.update.burn.db"));

		CurrHeadsetUtil headset = new CurrHeadsetUtil();
		headset.resetCurrHeadset("mcu-1", "Headset A", true, true);
		// One update broadcast marks that resetCurrHeadset has finished loading or creating the
		// burn record.
		waitFor(() -> updates == 1);
		assertEquals("mcu-1", headset.getBurnInfo().getName());
		assertEquals("Headset A", headset.getBurnInfo().getHeadset());

		headset.setBurnTime(1234L);
		headset.saveBurnInfo();
		// Reads the row straight from the database, so the wait ends only once saveBurnInfo's
		// write has landed.
		waitFor(() -> new BurnDao(context).loadBurnsByName("mcu-1").get(0).getBurnTime() == 1234L);

		// the same headset connects again later
		CurrHeadsetUtil again = new CurrHeadsetUtil();
		// A new instance holds no cached state, so its burn info can only come from the stored
		// row.
		again.resetCurrHeadset("mcu-1", "Headset A", true, true);
		waitFor(() -> updates == 2);
		// The 1234 saved by the first instance comes back for the same name "mcu-1".
		assertEquals(1234L, again.getBurnInfo().getBurnTime());
	}
}
