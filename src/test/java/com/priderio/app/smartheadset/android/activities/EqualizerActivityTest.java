/*
 * Tests saving and deleting custom presets on EqualizerActivity under Robolectric. Each test seeds
 * stored band levels and marks the first-run explanation as seen through AppUtils, then opens the
 * screen with Screens.start. It works the dialogs through press and advances the main looper with
 * idle. The first test plays a song so the player creates its equalizer, then checks that a saved
 * preset is pushed to it. The second deletes a stored preset and checks that every stored trace of
 * it is gone.
 */
package com.priderio.app.smartheadset.android.activities;

import android.app.Application;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.entities.EqualizerInfo;
import com.priderio.app.smartheadset.android.player.MusicPlayer2Test;
import com.priderio.app.smartheadset.android.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Band levels as the screen stores them (offsets from the lowest level). Robolectric's
     * Equalizer has five bands, a 0..0 level range, no built-in presets, and throws when a band
     * never set is read, so each test starts from levels the screen stored before. The first-run
     * explanation counts as seen: its arrows blink in an endless animation.
     */
    private static String stored(int preset, String name) {
        // Five bands with levels 300, 200, 0, -100 and -400, the same values and order as LEVELS.
        // Preset -1 with an empty name means no custom preset is current, and 100 with "Mine"
        // means one is.
        return "{\"current_preset\":" + preset + ",\"current_preset_name\":\"" + name + "\",\"bands\":["
                + "{\"band\":0,\"band_level\":300},{\"band\":1,\"band_level\":200},{\"band\":2,\"band_level\":0},"
                + "{\"band\":3,\"band_level\":-100},{\"band\":4,\"band_level\":-400}]}";
    }

    private static final int[] LEVELS = {300, 200, 0, -100, -400};

    private static View entry(EqualizerActivity screen, String name) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewById(R.id.preset_container).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // The parent of the first matching text view is the preset's row; null means no row shows
        // that name.
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    private static Equalizer playersEqualizer() {
        // Reads the controller's private field, which stays null until the player has created an
        // equalizer for the playing song.
        return ReflectionHelpers.getField(Screens.service.getController(), "equalizer");
    }

    /** Presses the button of the open dialog that shows this text. */
    private static void press(String text) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws when no view in the dialog shows the text, so a wrong label fails the test at
        // once.
        found.get(0).performClick();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void equalizerPresetSavedAndApplied() throws Exception {
        AppUtils.saveEqualizerInfo(app, stored(-1, ""));
        AppUtils.saveIsEqFaq(app, false);
        EqualizerActivity screen = Screens.start(EqualizerActivity.class);
        // a downloaded song plays, with the levels stored before
        Screens.service.getPlayer().playList(new ArrayList<>(Collections.singletonList(MusicPlayer2Test.song("song", 180000))), 0);
        // Each poll advances the looper 100 ms until the player has built its equalizer.
        Screens.await(() -> {
            idle(100);
            return playersEqualizer() != null;
        });
        Equalizer before = playersEqualizer();
        assertNotNull(before);

        TextView save = screen.findViewById(R.id.save_eq);
        assertEquals(screen.getString(R.string.save), save.getText().toString());
        save.performClick();
        idle(100);
        ((EditText) ShadowDialog.getLatestDialog().getCurrentFocus()).setText("Mine");
        press(app.getString(android.R.string.ok));
        idle(500);

        List<EqualizerInfo> saved = AppUtils.getEqualizerInfos(app);
        assertEquals(1, saved.size());
        // The first custom preset saved is numbered 100.
        assertEquals(100, saved.get(0).getmPreset());
        assertEquals("Mine", saved.get(0).getmPresetName());
        assertNotNull(entry(screen, "Mine"));
        // The same button turns into delete once a custom preset is current.
        assertEquals(screen.getString(R.string.delete), save.getText().toString());
        // the new preset is pushed to the playing song's equalizer
        Equalizer applied = playersEqualizer();
        // A new Equalizer instance is used, so the preset reached the player rather than leaving
        // the old object in place.
        assertNotSame(before, applied);
        assertTrue(applied.getEnabled());
        for (short band = 0; band < 5; band++) {
            assertEquals(LEVELS[band], applied.getBandLevel(band));
        }
    }

    @Test
    public void deletingAPresetFallsBackToTheFirstBuiltInOne() {
        // Seeds the preset list, the stored preset ids and the current info, so the screen opens
        // with "Mine" selected.
        AppUtils.addEqualizerList(app, stored(100, "Mine"));
        AppUtils.addEqualizerPreset(app, "100");
        AppUtils.saveEqualizerInfo(app, stored(100, "Mine"));
        AppUtils.saveIsEqFaq(app, false);
        EqualizerActivity screen = Screens.start(EqualizerActivity.class);
        TextView delete = screen.findViewById(R.id.save_eq);
        assertEquals(screen.getString(R.string.delete), delete.getText().toString());
        assertNotNull(entry(screen, "Mine"));

        delete.performClick();
        idle(100);
        TextView question = ShadowDialog.getLatestDialog().findViewById(R.id.content_info);
        assertEquals(screen.getString(R.string.sure_to_delete_custom_eq, "Mine"), question.getText().toString());
        press(screen.getString(R.string.confirm));
        idle(500);

        assertTrue(AppUtils.getEqualizerInfos(app).isEmpty());
        assertTrue(AppUtils.getEqualizerPresets(app).isEmpty());
        assertNull(entry(screen, "Mine"));
        // With no custom preset selected, the button is hidden but keeps its place in the layout.
        assertEquals(View.INVISIBLE, delete.getVisibility());
        // The current info now names built-in preset 0.
        assertEquals(0, EqualizerInfo.getEqualizerInfo(AppUtils.getEqualizerInfo(app)).getmPreset());
    }
}
