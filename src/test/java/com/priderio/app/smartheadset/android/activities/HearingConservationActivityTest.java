/*
 * Drives the hearing-conservation screen against a simulated BLE headset. With no headset, only
 * the ear picture layout is visible. With one connected, the screen writes a query when it opens
 * and shows the state the headset answers. A tap writes a switch command and shows a switching
 * text; the screen then settles on the confirmed state, or, if no answer comes within five
 * seconds, goes back to the state the headset last reported. Each headset test prepares the
 * headset, binds the service, connects and only then opens the screen, so the link exists when the
 * screen's query goes out.
 */
package com.priderio.app.smartheadset.android.activities;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.pwm.pcm.BleHeadset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HearingConservationActivityTest {

    @Test
    public void withNoHeadsetOnlyTheEarPictureShows() {
        // No BleHeadset is prepared or connected here: start binds a fresh PwmService and opens
        // the screen, which leaves the control layout gone.
        HearingConservationActivity activity = Screens.start(HearingConservationActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.hearing_conservation_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ear_img_layout).getVisibility());
    }

    @Test
    public void withTheHeadsetOnTheScreenQueriesAndSwitchesProtection() throws Exception {
        BleHeadset.prepare();
        Screens.bind();
        BleHeadset headset = BleHeadset.connect();
        // open, not start: start would call bind again, creating a second PwmService and replacing
        // Screens.service, which is the one the headset just connected to.
        HearingConservationActivity activity = Screens.open(HearingConservationActivity.class);
        // the screen asks the headset for its state; the headset answers: off
        assertArrayEquals(new byte[]{(byte) 0x81, 0x04, 0x01}, headset.written());
        headset.answer(new byte[]{(byte) 0x81, (byte) 0x84, 0x02});
        // The answer's handling runs on the main looper, so 300 ms of looper time is advanced
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hearing_conservation_layout).getVisibility());
        CompoundButton protection = activity.findViewById(R.id.hearing_conservation_btn);
        TextView state = activity.findViewById(R.id.hearing_conservation_tv);
        assertFalse(protection.isChecked());
        assertEquals(activity.getString(R.string.hearing_conservation_off), state.getText().toString());

        // switched on: the command goes out, and the headset confirms
        assertTrue(protection.isEnabled());
        // performClick runs synchronously, so the command is already in headset.written() and the
        // label already shows the switching text before any idle.
        protection.performClick();
        assertArrayEquals(new byte[]{(byte) 0x81, 0x03, 0x01}, headset.written());
        assertEquals(activity.getString(R.string.hearing_conservation_switching_on), state.getText().toString());
        headset.answer(new byte[]{(byte) 0x81, (byte) 0x83, 0x01});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(activity.getString(R.string.hearing_conservation_on), state.getText().toString());
        assertTrue(protection.isChecked());
        assertTrue(protection.isEnabled());
    }

    @Test
    public void aSwitchTheHeadsetNeverConfirmsFallsBackToTheHeadsetsStateAfterFiveSeconds() throws Exception {
        BleHeadset.prepare();
        Screens.bind();
        BleHeadset headset = BleHeadset.connect();
        HearingConservationActivity activity = Screens.open(HearingConservationActivity.class);
        // the headset answers the screen's query: off
        headset.answer(new byte[]{(byte) 0x81, (byte) 0x84, 0x02});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CompoundButton protection = activity.findViewById(R.id.hearing_conservation_btn);
        TextView state = activity.findViewById(R.id.hearing_conservation_tv);

        // switched on, but the headset never answers: after 5 s the screen shows the state the headset last reported
        protection.performClick();
        assertArrayEquals(new byte[]{(byte) 0x81, 0x03, 0x01}, headset.written());
        // 5300 ms is past the screen's five-second wait for a confirmation, with 300 ms more for
        // the fallback to reach the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5300));
        assertFalse(protection.isChecked());
        assertEquals(activity.getString(R.string.hearing_conservation_off), state.getText().toString());
        assertTrue(protection.isEnabled());
    }
}
