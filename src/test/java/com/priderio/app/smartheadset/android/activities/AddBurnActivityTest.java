package com.priderio.app.smartheadset.android.activities;

import android.app.Dialog;
import android.widget.EditText;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.database.BurnDao;
import com.priderio.app.smartheadset.android.entities.BurnInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddBurnActivityTest {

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
        assertTrue(nameDialog(activity, "  ").isShowing());
        assertEquals(activity.getString(R.string.headset_name_is_null), ShadowToast.getTextOfLatestToast());
        assertEquals(before, new BurnDao(activity).loadAllBurns().size());
    }
}
