/*
 * Tests OtaUpdater against a fake headset, Device. Device decodes each frame's key, answers shake
 * and status queries later on the main looper, and collects package bytes by part id. firmware()
 * builds a file with a name, a version, a part table and two part bodies, and request() adds a
 * third part from a separate file. The tests cover a full update, a shake error followed by a
 * too-short answer, and a restart after an error that needs a reset.
 */
package com.actions.ibluz.ota.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OtaUpdaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The headset's side: answers shake and status queries and keeps the packages it gets. */
    private static class Device implements DataSender {
        OtaUpdater updater;
        /**
         * Byte 0 of every shake answer. A value of 3 makes the updater report status 1.
         */
        int shakeState = 2;
        /**
         * The part id from the last select command, echoed back in shake and status answers.
         */
        byte part;
        final Map<Byte, ByteArrayOutputStream> received = new HashMap<>();
        /**
         * -1 means no package has arrived for the current part; selecting a part resets it.
         */
        int lastPackage = -1;
        boolean finished;
        /** A package state the device reports instead of its progress, -1 for none. */
        int statusState = -1;

        @Override
        public void send(byte[] frame) {
            // The key sits at offset 4 of the 16-byte header, and the payload is everything after
            // it.
            short key = ByteUtils.Unpacker.readShort(frame, 4);
            byte[] payload = java.util.Arrays.copyOfRange(frame, 16, frame.length);
            // The key selects part, shake query, package data, finish or status query, in that
            // branch order.
            if (key == Protocol.buildKey(4, 112)) {
                part = payload[0];
                lastPackage = -1;
            } else if (key == Protocol.buildKey(3, 114)) {
                answer(Protocol.buildKey(5, 114), new byte[]{(byte) shakeState, 0, 0, 0, 0, 0, 0, 0, 0, part});
            } else if (key == Protocol.buildKey(4, 113)) {
                // A package payload holds a 16-bit index in bytes 0 and 1 and the part id in byte
                // 2, with data from byte 4 on. Data is appended per part, so the order packages
                // arrive in is the order of the collected bytes.
                lastPackage = ByteUtils.Reader.readShort(payload, 0);
                received.computeIfAbsent(payload[2], k -> new ByteArrayOutputStream()).write(payload, 4, payload.length - 4);
            } else if (key == Protocol.buildKey(4, 116)) {
                finished = true;
            } else if (key == Protocol.buildKey(3, 113)) {
                byte[] status = new byte[12];
                // Status bytes 8 and 9 hold the last package index, never below 0, and byte 10
                // holds the part. Byte 11 is the override when set; otherwise it is 2 once
                // finished, 0 before any package, and 1 in between.
                ByteUtils.Reader.writeShort(status, 8, Math.max(lastPackage, 0));
                status[10] = part;
                status[11] = (byte) (statusState >= 0 ? statusState : finished ? 2 : lastPackage < 0 ? 0 : 1);
                answer(Protocol.buildKey(5, 113), status);
            }
        }

        /** Answers arrive later, on the main looper, as they do from the headset. */
        void answer(int key, byte[] payload) {
            // Posting means no answer runs inside the updater's own send call. Answers only arrive
            // when the test idles the main looper.
            new Handler(Looper.getMainLooper()).post(() -> updater.onReceive(Protocol.buildFrame(key, 0, 0, payload)));
        }
    }

    private static class Listener implements UpdateCallback {
        final List<String> progress = new ArrayList<>();
        final List<Integer> statuses = new ArrayList<>();
        boolean complete;

        @Override
        public void onProgress(int current, int total) {
            progress.add(current + "/" + total);
        }

        @Override
        public void onComplete() {
            complete = true;
        }

        @Override
        public void onStatus(int status) {
            statuses.add(status);
        }
    }

    /**
     * Layout: a 16-byte zero-padded name, a 16-byte version, a part count, then per part its id, a
     * 16-bit little-endian length and two zero bytes, then the bodies in table order. For bodies
     * of 300 and 100 bytes, 300 is written as 0x2C 0x01, and the file is 16 + 16 + 1 + 10 + 300 +
     * 100 = 443 bytes.
     */
    private File firmware(byte[] brec, byte[] lfi) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(java.util.Arrays.copyOf("E1001".getBytes(StandardCharsets.US_ASCII), 16));
        out.write(java.util.Arrays.copyOf("V2.1".getBytes(StandardCharsets.US_ASCII), 16));
        out.write(2);
        out.write(new byte[]{1, (byte) brec.length, (byte) (brec.length >> 8), 0, 0});
        out.write(new byte[]{2, (byte) lfi.length, (byte) (lfi.length >> 8), 0, 0});
        out.write(brec);
        out.write(lfi);
        File file = folder.newFile("fw.bin");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.toByteArray());
        }
        return file;
    }

    /**
     * Fills with i * seed cut to a byte, so each part's content differs. For example, seed 7 at
     * index 40 gives 280, which is stored as 24.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * seed);
        }
        return data;
    }

    /**
     * TemporaryFolder.newFile throws if the name already exists, so this can run only once per
     * test. The third test therefore reuses one request for both runs.
     */
    private UpdateRequest request(Listener listener, byte[] data) throws Exception {
        File part = folder.newFile("alarm1.mp3");
        try (FileOutputStream stream = new FileOutputStream(part)) {
            stream.write(data);
        }
        return new UpdateRequest.Builder()
                .setFirmwarePath(firmware(bytes(300, 7), bytes(100, 3)).getPath())
                .addPartFile((byte) 0x10, part.getPath())
                .setPartConfig(new UpdatePartConfig(RuntimeEnvironment.getApplication().getAssets().open("ota_cig.xml")))
                .setListener(listener)
                .build();
    }

    @Test
    public void updatesEveryPartPackageByPackageUntilComplete() throws Exception {
        Listener listener = new Listener();
        Device device = new Device();
        device.updater = new OtaUpdater(RuntimeEnvironment.getApplication(), device);
        UpdateRequest request = request(listener, bytes(20, 5));
        assertEquals("E1001", request.getFirmwareName());
        assertEquals("V2.1", request.getFirmwareVersion());

        device.updater.startUpdate2(request);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listener.complete);
        assertTrue(listener.statuses.isEmpty());
        // The 300-byte body reports 0/2 and then 1/2, and the 100- and 20-byte bodies report 0/1
        // each, so progress counts packages from 0.
        assertEquals(List.of("0/2", "1/2", "0/1", "0/1"), listener.progress);
        // Concatenated per part id, the received data must equal the source bytes exactly.
        assertArrayEquals(bytes(300, 7), device.received.get((byte) 1).toByteArray());
        assertArrayEquals(bytes(100, 3), device.received.get((byte) 2).toByteArray());
        assertArrayEquals(bytes(20, 5), device.received.get((byte) 0x10).toByteArray());
    }

    @Test
    public void reportsVersionErrorAndBrokenAnswers() throws Exception {
        Listener listener = new Listener();
        Device device = new Device();
        device.updater = new OtaUpdater(RuntimeEnvironment.getApplication(), device);
        // This shake state makes the first run report status 1.
        device.shakeState = 3;
        device.updater.startUpdate2(request(listener, bytes(20, 5)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), listener.statuses);

        // A shake answer shorter than its fields stops the flow with status 153.
        device.answer(Protocol.buildKey(5, 114), new byte[]{2, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 153), listener.statuses);
        // The flow stops before any package is sent, so no progress is reported.
        assertTrue(listener.progress.isEmpty());
    }

    @Test
    public void aNewUpdateAfterAnErrorThatNeedsAResetRunsToCompletion() throws Exception {
        Listener listener = new Listener();
        Device device = new Device();
        device.updater = new OtaUpdater(RuntimeEnvironment.getApplication(), device);
        UpdateRequest request = request(listener, bytes(20, 5));
        // the device answers the first status query with an error that needs a reset
        device.statusState = 3;
        device.updater.startUpdate2(request);
        shadowOf(Looper.getMainLooper()).idle();
        // A package state of 3 is reported to the listener as status 4.
        assertEquals(List.of(4), listener.statuses);

        // the user starts the update again and the device now takes the packages
        device.statusState = -1;
        // The same request and listener are reused; the second run clears the error and completes.
        device.updater.startUpdate2(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.complete);
        assertArrayEquals(bytes(20, 5), device.received.get((byte) 0x10).toByteArray());
    }
}
