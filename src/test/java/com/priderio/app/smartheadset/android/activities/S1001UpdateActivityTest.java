/*
 * Runs the model-16 firmware update end to end against the local server, which is started once for
 * the class, and a simulated headset on an RFCOMM socket. The test reads the length-prefixed
 * frames the phone writes and keeps the headset's OTA state in fields. It answers shake and status
 * queries until the screen shows success. A second test points the download at a missing file and
 * expects the download-error toast with the update button visible again. Each shake frame resets
 * part, lastPackage and received; finished is set by the finish frame and never cleared.
 */
package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actions.ibluz.a.c_2;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.CheckBtVersionRsp;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class S1001UpdateActivityTest {

    /** OTA frame keys: type (3 query, 4 command, 5 answer) in the high byte, the code in the low. */
    private static final int SHAKE = 0x470, CHECK_SHAKE = 0x372, DATA = 0x471, CHECK_STATUS = 0x371, FINISH = 0x474;

    /**
     * Payload bytes of every data frame since the last shake; the first test expects 300 of them
     * at the end.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * lastPackage -1 means no data frame yet in the current part; answer turns it into status
     * state 0 and number 0.
     */
    private int part, lastPackage = -1;
    private boolean finished;

    /**
     * As a ClassRule the server is started once before any test in the class and stopped after all
     * of them.
     */
    @ClassRule
    public static final ExternalResource server = Screens.server();

    @Test
    public void firmwareFromSettingsGoesToTheHeadsetOverSpp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:01:00:00:00:16");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        // The socket's output sink carries what the phone writes, and its input feeder carries
        // what the phone reads.
        ShadowBluetoothSocket link = Shadow.extract(headset.createRfcommSocketToServiceRecord(c_2.SPP_UUID));
        // a model-16 headset with 1.0.4: Settings offers the server's 2.1.7 and opens this screen
        S1001UpdateActivity activity = Screens.openFirmwareUpdate(16, "1.0.4", true);
        Screens.reportBattery(80);
        activity.findViewById(R.id.update_btn).performClick();
        // download, MD5 check and the 5 s wait before the link opens; then the shake arrives
        DataInputStream fromPhone = new DataInputStream(link.getOutputStreamSink());
        // Up to 200 rounds of a 50 ms real sleep plus 500 ms of looper time, 100 s of clock in
        // all, waiting for the first byte from the phone.
        for (int i = 0; i < 200 && fromPhone.available() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        DataOutputStream toPhone = new DataOutputStream(link.getInputStreamFeeder());
        TextView result = activity.findViewById(R.id.result1);
        // Up to 20000 rounds. Each one answers every frame waiting from the phone, then idles the
        // looper so the screen reacts, until the result text reads success.
        for (int i = 0; i < 20000 && !result.getText().toString().equals(activity.getString(R.string.bluetooth_update_success)); i++) {
            while (fromPhone.available() > 0) {
                // Each frame is preceded by its length as a big-endian unsigned short, the same
                // prefix send writes the other way.
                byte[] frame = new byte[fromPhone.readUnsignedShort()];
                fromPhone.readFully(frame);
                answer(frame, toPhone);
            }
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.bluetooth_update_success), result.getText().toString());
        // part 1 has 102 packages of 256 bytes: the last acknowledged one is 99 %
        assertEquals(99, ((ProgressBar) activity.findViewById(R.id.update_progress)).getProgress());
        assertEquals("99", ((TextView) activity.findViewById(R.id.pro_text)).getText().toString());
        // received is cleared at each shake, so these 300 bytes count only the data of the last
        // part.
        assertEquals(300, received.size());
    }

    @Test
    public void aPackageThatDoesNotComeIsReportedAsADownloadError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        S1001UpdateActivity activity = Screens.openFirmwareUpdate(16, "1.0.4", true);
        Screens.reportBattery(80);
        // the server lists another package, which it does not have: each try at it gets 404
        CheckBtVersionRsp update = SmartHeadsetAppliaction.getInstance().getBtVersion();
        update.setUrl(update.getUrl() + ".missing");
        update.setMd5("0123456789abcdef0123456789abcdef");
        activity.findViewById(R.id.update_btn).performClick();
        String failed = activity.getString(R.string.bluetooth_update_package_download_error);
        // Up to 100 rounds of a 20 ms sleep and 5 s of looper time, so that delayed retries can
        // finish before the toast is checked.
        for (int i = 0; i < 100 && !ShadowToast.showedToast(failed); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertTrue(ShadowToast.showedToast(failed));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_btn).getVisibility());
    }

    /** The headset's side of the OTA: it keeps the packages and answers shake and status queries. */
    private void answer(byte[] frame, DataOutputStream toPhone) throws Exception {
        // The key is little-endian in bytes 4 and 5: bytes 0x70 and 0x04 give 0x470, the SHAKE
        // key.
        int key = frame[4] & 0xFF | (frame[5] & 0xFF) << 8;
        if (key == SHAKE) {
            // A shake names its part in byte 16 and starts that part afresh: no package yet and no
            // data kept.
            part = frame[16];
            lastPackage = -1;
            received.reset();
        } else if (key == DATA) {
            // The package number is little-endian in bytes 16 and 17, and the payload starts at
            // byte 20.
            lastPackage = frame[16] & 0xFF | (frame[17] & 0xFF) << 8;
            received.write(frame, 20, frame.length - 20);
        } else if (key == FINISH) {
            finished = true;
        } else if (key == CHECK_SHAKE) {
            send(toPhone, 0x572, new byte[]{2, 0, 0, 0, 0, 0, 0, 0, 0, (byte) part});
        } else if (key == CHECK_STATUS) {
            // State is 2 once finished, otherwise 0 before any package of the part, otherwise 1.
            // For example, lastPackage 101 and not finished gives state 1 and number bytes 0x65,
            // 0x00.
            int state = finished ? 2 : lastPackage < 0 ? 0 : 1;
            int number = Math.max(lastPackage, 0);
            send(toPhone, 0x571, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, (byte) number, (byte) (number >> 8), (byte) part, (byte) state});
        }
    }

    private static void send(DataOutputStream toPhone, int key, byte[] payload) throws Exception {
        // A 16-byte header comes before the payload: 0x55 0xAA at 0 and 1, the key little-endian
        // at 4 and 5, and the total length in one byte at 6, which is 26 for the 10-byte shake
        // answer and 28 for the 12-byte status answer.
        byte[] frame = new byte[16 + payload.length];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[4] = (byte) key;
        frame[5] = (byte) (key >> 8);
        frame[6] = (byte) frame.length;
        System.arraycopy(payload, 0, frame, 16, payload.length);
        // The same two-byte big-endian length prefix the phone's frames carry in the other
        // direction.
        toPhone.writeShort(frame.length);
        toPhone.write(frame);
        toPhone.flush();
    }
}
