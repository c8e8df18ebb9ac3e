package no.nordicsemi.android.dfu;

import android.app.Activity;

import com.priderio.app.smartheadset.android.activities.BluetoothUpdateActivity;

/**
 * The app's Nordic DFU service; its notification opens the firmware update screen.
 */
public class MyDfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return BluetoothUpdateActivity.class;
    }
}
