/*
 * Checks one request and answer through BluzClient over an RFCOMM socket shadowed by Robolectric.
 * The test reads the client's length-prefixed request from the socket's output sink. It then
 * writes a framed answer into the input feeder and pumps the main looper until the response
 * listener has captured the command header and play info.
 */
package app.pelmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.actions.ibluz.a.c_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluzClientTest {

    @Test
    public void responseCommandIsSentAndItsAnswerDecodedIntoTheListener() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(c_2.SPP_UUID);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        // The connection is opened on the socket before BluzClient is built around it.
        c_2 connection = new c_2();
        connection.open(socket);
        BluzClient client = new BluzClient(connection);
        // A final array lets the anonymous listener hand its results back to the test method.
        final Object[] answer = new Object[2];
        client.setResponseListener(new Protocol.ResponseListener() {
            @Override
            public void onResponse(Protocol.CommandHeader commandHeader, Protocol.ConfigInfo configInfo, Protocol.PlayInfo playInfo,
                    Protocol.ExtraResponse extraResponse, Protocol.AudioInfo audioInfo, Protocol.ShortResponse shortResponse) {
                answer[0] = commandHeader;
                answer[1] = playInfo;
            }
        });

        // The request: length-framed on the link, command 20736 (0x5100) in a 16-byte header.
        DataInputStream sent = new DataInputStream(link.getOutputStreamSink());
        // DataInputStream reads the two-byte length prefix high byte first, while the command key
        // inside the frame is low byte first at offsets 4 and 5.
        byte[] request = new byte[sent.readUnsignedShort()];
        sent.readFully(request);
        assertEquals(16, request.length);
        assertEquals(0x00, request[4]);
        assertEquals(0x51, request[5]);
        assertEquals(16, request[6]);

        // The answer 16640 (0x4100): a 24-byte command header of type 4, then play info with mode 3.
        byte[] reply = new byte[16 + 24 + 8];
        // Every frame from the device starts with the marker bytes 0x55 0xAA.
        reply[0] = 0x55;
        reply[1] = (byte) 0xAA;
        reply[4] = 0x00;
        reply[5] = 0x41;
        // The total frame length, 16 + 24 + 8 = 48, fits in one byte.
        reply[6] = (byte) reply.length;
        reply[16] = 4;
        reply[16 + 24 + 4] = 3;
        DataOutputStream device2phone = new DataOutputStream(link.getInputStreamFeeder());
        // The answer uses the same big-endian length prefix that framed the request.
        device2phone.writeShort(reply.length);
        device2phone.write(reply);
        device2phone.flush();

        // Waits at most 200 rounds of 10 ms, about 2 seconds, and idles the main looper each round
        // so any answer posted there runs. The loop stops early once the listener fires.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(answer[0]);
        assertEquals(4, ((Protocol.CommandHeader) answer[0]).type);
        assertEquals(3, ((Protocol.PlayInfo) answer[1]).mode);
    }
}
