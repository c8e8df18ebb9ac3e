/*
 * Exercises the burn-profile screen through its views under Robolectric. Each profile is added by
 * tapping the add row and filling in the name dialog, and the result is read back from the list
 * adapter or from the records BurnDao loads. nameDialog and addProfiles form the shared add path.
 * addProfiles waits for the adapter count after each add so later taps land on the right rows,
 * then populates the ListView so getChildAt returns real rows. The tests cover adding, refusing a
 * blank name, choosing, renaming and deleting, including that the profile in use cannot be
 * deleted.
 */
package com.priderio.app.smartheadset.android.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.database.BurnDao;
import com.priderio.app.smartheadset.android.entities.BurnInfo;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.CurrHeadsetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddBurnActivityTest {

    /**
     * Opens the add dialog, types the name and presses OK, then returns the dialog so a caller can
     * check whether it stayed open.
     */
    private Dialog nameDialog(AddBurnActivity activity, String name) {
        activity.findViewById(R.id.add_burn_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.burn_name)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
        return dialog;
    }

    @Test
    public void namedProfileIsAdded() throws Exception {
        final AddBurnActivity activity = Screens.start(AddBurnActivity.class);
        nameDialog(activity, "studio");
        final List<String> headsets = new ArrayList<>();
        // The list is rebuilt from a fresh BurnDao read each time the condition runs, so the
        // assertion message shows the last read rather than an accumulation.
        Screens.await(() -> {
            headsets.clear();
            for (BurnInfo burn : new BurnDao(activity).loadAllBurns()) {
                headsets.add(burn.getHeadset());
            }
            return headsets.contains("studio");
        });
        assertTrue(headsets.toString(), headsets.contains("studio"));
    }

    @Test
    public void emptyProfileNameIsRefused() {
        AddBurnActivity activity = Screens.start(AddBurnActivity.class);
        int before = new BurnDao(activity).loadAllBurns().size();
        // A name of only spaces counts as empty: the dialog stays showing, the toast reports it
        // and the stored count does not change.
        assertTrue(nameDialog(activity, "  ").isShowing());
        assertEquals(activity.getString(R.string.headset_name_is_null), ShadowToast.getTextOfLatestToast());
        assertEquals(before, new BurnDao(activity).loadAllBurns().size());
    }

    /** Adds the profiles one after another; the list shows them newest first. */
    private ListView addProfiles(AddBurnActivity activity, String... names) throws Exception {
        ListView list = activity.findViewById(R.id.burn_list);
        for (int i = 0; i < names.length; i++) {
            // count is the adapter size expected after the i-th add, e.g. 2 after the second name.
            final int count = i + 1;
            nameDialog(activity, names[i]);
            Screens.awaitClock(() -> list.getAdapter().getCount() == count);
        }
        // Populating lays out the rows as child views; otherwise getChildAt in the tests would
        // find no row views.
        shadowOf(list).populateItems();
        return list;
    }

    private List<String> storedHeadsets(AddBurnActivity activity) {
        List<String> headsets = new ArrayList<>();
        for (BurnInfo burn : new BurnDao(activity).loadAllBurns()) {
            headsets.add(burn.getHeadset());
        }
        return headsets;
    }

    @Test
    public void tappedProfileBecomesTheCurrentBurn() throws Exception {
        AddBurnActivity activity = Screens.start(AddBurnActivity.class);
        ListView list = addProfiles(activity, "studio", "travel");
        // Row 0 holds the newest profile, travel, because the list shows profiles newest first.
        BurnInfo travel = (BurnInfo) list.getAdapter().getItem(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        CurrHeadsetUtil state = SmartHeadsetAppliaction.getInstance().getAppState();
        // Waits until the app state's current burn is the tapped profile, matched by its stored
        // name.
        Screens.awaitClock(() -> state.getBurnInfo().getName().equals(travel.getName()));
        // the burn screen shows the current burn's headset; the next start falls back to its name
        assertEquals("travel", state.getBurnInfo().getHeadset());
        assertEquals(travel.getName(), AppUtils.getLastBurnName(activity));
    }

    @Test
    public void renamedProfileIsStored() throws Exception {
        AddBurnActivity activity = Screens.start(AddBurnActivity.class);
        ListView list = addProfiles(activity, "studio");
        // Row 0 is the only profile here; its reset_name button opens the rename dialog.
        list.getChildAt(0).findViewById(R.id.reset_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.burn_name)).setText("desk");
        dialog.findViewById(R.id.ok).performClick();
        Screens.awaitClock(() -> storedHeadsets(activity).contains("desk"));
        // Exactly one stored entry shows that the rename replaced the headset rather than adding a
        // profile.
        assertEquals("[desk]", storedHeadsets(activity).toString());
    }

    @Test
    public void longPressDeletesAnIdleProfileButNotTheOneInUse() throws Exception {
        AddBurnActivity activity = Screens.start(AddBurnActivity.class);
        // the first profile takes the name "default", the burn in use until another is chosen
        ListView list = addProfiles(activity, "studio", "travel");
        // In newest-first order, row 1 is studio, the profile in use, so its long press may only
        // show the toast.
        View inUse = list.getChildAt(1);
        list.getOnItemLongClickListener().onItemLongClick(list, inUse, 1, 1);
        assertEquals(activity.getString(R.string.this_headset_is_in_use), ShadowToast.getTextOfLatestToast());

        // Row 0, travel, is idle, so its long press opens the confirm dialog instead.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // the left button, labelled "confirm" here, deletes
        View delete = confirm.findViewById(R.id.cancel);
        assertEquals(activity.getString(R.string.confirm), ((android.widget.TextView) delete).getText().toString());
        delete.performClick();
        // After the delete only one row remains, and studio is the only stored headset.
        Screens.awaitClock(() -> list.getAdapter().getCount() == 1);
        assertEquals("[studio]", storedHeadsets(activity).toString());
    }

    @Test
    public void aProfileAddedAfterAMiddleOneWasDeletedIsKept() throws Exception {
        AddBurnActivity activity = Screens.start(AddBurnActivity.class);
        // stored as "default", "travel1" and "desk2"; renaming shows another name but keeps "desk2"
        ListView list = addProfiles(activity, "studio", "travel", "desk");
        // Row 0 is desk, the newest; renaming it to lamp changes its headset but not its stored
        // name.
        list.getChildAt(0).findViewById(R.id.reset_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.burn_name)).setText("lamp");
        rename.findViewById(R.id.ok).performClick();
        Screens.awaitClock(() -> storedHeadsets(activity).contains("lamp"));
        // "travel", in the middle, is deleted
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        // The confirm dialog's cancel id is the delete button, as the previous test checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        Screens.awaitClock(() -> list.getAdapter().getCount() == 2);

        // a new "desk" is stored beside the two left, not dropped for the name "desk2" it would share
        nameDialog(activity, "desk");
        // The earlier desk was renamed to lamp, so only the newly added profile can match desk
        // here.
        Screens.await(() -> storedHeadsets(activity).contains("desk"));
        List<String> headsets = storedHeadsets(activity);
        // The stored order does not matter here, so the list is sorted; the three entries show the
        // new desk was kept next to lamp and studio.
        Collections.sort(headsets);
        assertEquals("[desk, lamp, studio]", headsets.toString());
    }
}
