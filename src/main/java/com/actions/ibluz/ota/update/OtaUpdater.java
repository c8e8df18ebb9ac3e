/*
 * Drives a device firmware update over a DataSender. startUpdate2 loads the request's parts into a
 * PartManager and sends the first part's shake frame, followed by a shake-status query. Every byte
 * array the device returns goes through onReceive, parseFrame and dispatchResponse. A shake answer
 * either restarts the shake, reports a status code, or, once the device is ready, starts polling
 * the device state. Each state answer then leads to resending a package, sending the next one,
 * finishing, shaking the next part, or reporting completion, with the ready flag, the current part
 * id and a two-second retry task shared across these steps.
 */
package com.actions.ibluz.ota.update;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;

/**
 * <pre>
 * desc  : ota升级帮助类
 * </pre>
 */
public class OtaUpdater {

    /**
     * Values of the first payload byte of a shake answer, which dispatchResponse switches on.
     */
    private static final byte SHAKE_STATE_BROKEN = 0;
    private static final byte SHAKE_STATE_VERSION_SAME = 1;
    private static final byte SHAKE_STATE_READY = 2;
    private static final byte SHAKE_STATE_VERSION_ERROR = 3;
    private static final byte SHAKE_STATE_END = 4;
    private static final byte SHAKE_STATE_RESUME_BROKEN = 5;

    /**
     * Values of byte 11 of a state answer, saying how the device handled the last data package.
     */
    private static final byte PACKAGE_STATE_ERROR_AND_RESEND = 0;
    private static final byte PACKAGE_STATE_OK = 1;
    private static final byte PACKAGE_STATE_COMPLETE_AND_REBOOT = 2;
    private static final byte PACKAGE_STATE_ERROR_AND_RESET = 3;

    private PartManager partManager;

    private UpdateCallback callback;
    private final Context context;

    /**
     * dispatchResponse acts only on incoming keys equal to keyAnsVersionCmd, keyAnsShakeCmd or
     * keyAnsStatusCmd; any other valid key is dropped without a callback.
     */
    private int keyVersionCmd = Protocol.buildKey(3, 112);
    private int keyAnsVersionCmd = Protocol.buildKey(5, 112);
    private int keyShakeCmd = Protocol.buildKey(4, 112);
    private int checkShakeCmd = Protocol.buildKey(3, 114);
    private int keyAnsShakeCmd = Protocol.buildKey(5, 114);

    private int sendDataCmd = Protocol.buildKey(4, 113);
    private int checkMachineCmd = Protocol.buildKey(3, 113);
    private int keyAnsStatusCmd = Protocol.buildKey(5, 113);

    private int finishCmd = Protocol.buildKey(4, 116);
    private int rebootCmd = Protocol.buildKey(4, 114);
    private int resetCmd = Protocol.buildKey(4, 115);
    private int stopCmd = Protocol.buildKey(4, 117);

    DataSender sender;
    /**
     * Gates the data transfer: state answers are ignored while false, and it stops a repeated
     * ready shake answer from starting a second polling chain.
     */
    private boolean ready;
    private short pid;
    private short vid;
    private char[] machineVersion;
    private char[] moduleNum;
    /**
     * Part currently being shaken; set to the first part on start and advanced when a part's last
     * package is acknowledged.
     */
    private byte partId;
    private VersionCallback versionCallback;
    private Handler handler;

    /**
     * Must run on a thread with a Looper, because the no-argument Handler binds to the current
     * thread's Looper; timeoutTask later runs on that thread.
     */
    public OtaUpdater(Context context, DataSender sender) {
        this.context = context;
        this.sender = sender;
        handler = new Handler();
    }

    /**
     * The device's answer to this shake arrives later through onReceive as a keyAnsShakeCmd frame.
     */
    private void startShake(byte partId) {
        byte[] shakeData;
        shakeData = partManager.getShakeData(partId);
        sendShake(shakeData);
        checkShakeStatus();
    }

    /**
     * Receives the payload after the 16-byte header; indexing past a short payload throws, and
     * parseFrame turns any exception into status 153.
     */
    private void dispatchResponse(int command, int length, int dataLength, byte[] data) {
        if (command == keyAnsVersionCmd) {
            Log.i("OTAUpdater", "keyAnsVersion length" + data.length);
            Log.i("OTAUpdater", "keyAnsVersion " + ByteUtils.toHexString(data, data.length));
            // Version answer layout: PID in bytes 0-1, VID in bytes 2-3, version characters from
            // offset 4, module number from offset 8.
            pid = ByteUtils.Reader.readShort(data, 0);
            vid = ByteUtils.Reader.readShort(data, 2);
            machineVersion = ByteUtils.Unpacker.readChars(data, 4, 4);
            // A payload of 8 bytes or fewer carries no module number, so the text UNKNOWN is
            // reported instead.
            if (data.length > 8) {
                moduleNum = ByteUtils.Unpacker.readChars(data, 8, 8);
            } else {
                moduleNum = unknownText.toCharArray();
            }

            Log.i("OTAUpdater", "keyAnsVersion machinePID :" + pid + "machineVID :" + vid + "machineVersion :" + String.valueOf(machineVersion).trim() + "moduleNum :" + String.valueOf(moduleNum).trim());
            if (versionCallback != null) {
                versionCallback.onVersion(String.valueOf(machineVersion).trim(), String.valueOf(moduleNum).trim());
            }
        } else if (command == keyAnsShakeCmd) {
            Log.i("OTAUpdater", "keyAnsShake length " + data.length);
            Log.i("OTAUpdater", "keyAnsShake " + ByteUtils.toHexString(data, data.length));
            // The state byte at index 0 chooses the branch; a payload shorter than 10 bytes throws
            // on these reads and ends in status 153.
            byte shakeStateData = data[0];

            short stateMachinePID = ByteUtils.Reader.readShort(data, 2);
            int stateMachineSV = ByteUtils.Reader.readInt(data, 4);

            byte blockIndex = data[8];
            byte TransferFileID = data[9];
            Log.i("OTAUpdater", "keyAnsShake shakeStateData :" + shakeStateData);
            switch (shakeStateData) {
                // A broken or same-version answer restarts from the first part, not from the
                // current partId.
                case SHAKE_STATE_BROKEN:
                    startShake(partManager.getFirstPartId());
                    break;
                case SHAKE_STATE_VERSION_SAME:
                    startShake(partManager.getFirstPartId());
                    break;
                case SHAKE_STATE_READY:
                    Log.i("OTAUpdater", "keyAnsShake :SHAKE_STATE_READY");

                    // The query is sent only on the first ready answer, so duplicates do not
                    // double the polling.
                    if (!ready) {
                        checkMachineState();
                        ready = true;
                    }
                    break;
                case SHAKE_STATE_RESUME_BROKEN:
                    Log.i("OTAUpdater", "keyAnsShake :SHAKE_STATE_RESUME_BROKEN");
                    if (!ready) {
                        checkMachineState();
                        ready = true;
                    }

                    break;
                case SHAKE_STATE_END:
                    // END maps to status 2 and VERSION_ERROR to status 1 for the caller.
                    callback.onStatus(2);
                    break;
                case SHAKE_STATE_VERSION_ERROR:
                    callback.onStatus(1);
                    break;
                default:
                    break;
            }
        } else if (command == keyAnsStatusCmd) {
            // Any state answer cancels the pending retry even when ready is false, so after
            // suspendUpdate2 the next answer stops the polling without sending data.
            handler.removeCallbacks(timeoutTask);
            if (ready) {
                Log.i("OTAUpdater", "keyAnsStatus length " + data.length);
                Log.i("OTAUpdater", "keyAnsStatus " + ByteUtils.toHexString(data, data.length));
                // State answer layout: PID 0-1, VID 2-3, version from offset 4, package number
                // 8-9, part id at 10, state at 11; lookups use this part id, not the partId field.
                short stateMachinePID = ByteUtils.Reader.readShort(data, 0);

                short stateMachineVID = ByteUtils.Reader.readShort(data, 2);

                char[] stateMachineVersion = ByteUtils.Unpacker.readChars(data, 4, 4);

                short dataPackageNum = ByteUtils.Reader.readShort(data, 8);

                byte partID = data[10];
                byte dataPackageState = data[11];
                Log.i("OTAUpdater", "keyAnsStatus PID :" + stateMachinePID + " VID :" + stateMachineVID + " Version :" + String.valueOf(stateMachineVersion) + " dataPackageNum :" + dataPackageNum + " of " + partManager.getPackageCount(partID) + " partId: " + partID + " dataPackageState: " + dataPackageState);

                switch (dataPackageState) {
                    // Resends the same package number and queries again, which also re-arms the
                    // two-second retry.
                    case PACKAGE_STATE_ERROR_AND_RESEND:
                        Log.i("OTAUpdater", "wrong " + dataPackageNum + "resend");
                        byte[] partData = partManager.getPackageData(partID, dataPackageNum);
                        sendData(partData);
                        checkMachineState();
                        break;
                    case PACKAGE_STATE_OK:
                        // Progress reports the index just acknowledged: with 10 packages,
                        // acknowledging package 8 reports (8, 10) and sends package 9, while
                        // acknowledging 9 fails the check below and ends the part.
                        callback.onProgress(dataPackageNum, partManager.getPackageCount(partID));
                        if (dataPackageNum < partManager.getPackageCount(partID) - 1) {
                            //普通正确，发下一包数据
                            Log.i("OTAUpdater", "correct " + dataPackageNum + "send next");
                            byte[] partData1 = partManager.getPackageData(partID, (short) (dataPackageNum + 1));
                            sendData(partData1);
                            checkMachineState();
                        } else {
                            //本分区的包数据在机器上全部下载成功，判断机器上的这个分区是否是最后一个分区
                            if (partManager.isLastPart(partID)) {
                                Log.i("OTAUpdater", "last part ,send finish ");
                                //是最后一个分区，全部包都更新完成了，发finish命令
                                finishUpdate();
                                // Polling goes on after finish, so the next state answer still
                                // passes through this switch.
                                checkMachineState();
                            } else {
                                //不是最后一个分区，shake下一个分区
                                this.ready = false;
                                Log.i("OTAUpdater", "not last part,shake next part  ");
                                this.partId = partManager.getNextPartId(partID);
                                startShake(partId);
                            }
                        }
                        break;
                    case PACKAGE_STATE_COMPLETE_AND_REBOOT:
                        Log.i("OTAUpdater", "PACKAGE_STATE_COMPLETE_AND_REBOOT ");
                        // No further query is posted, so polling ends with the completion
                        // callback.
                        this.ready = false;
                        partManager.reset();
                        callback.onComplete();
                        break;
                    case PACKAGE_STATE_ERROR_AND_RESET:
                        Log.i("OTAUpdater", "PACKAGE_STATE_ERROR_AND_RESET ");
                        // No new query is posted, so polling stops; the caller can send the reset
                        // command with reset().
                        callback.onStatus(4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Replaces any previous PartManager, so each startUpdate2 begins from the request's own parts.
     */
    private void initParts(List<UpdatePart> parts) {
        partManager = new PartManager(parts);
    }

    /**
     * Frame layout: a 16-byte header with head at 0, target at 2, command key at 4, total length
     * at 6, offset at 8 and frame type at 12, then the payload.
     */
    private void parseFrame(byte[] frameData) {
        byte[] dividedData = new byte[0];
        // Frames shorter than the header are dropped without any callback.
        if (frameData == null || frameData.length < 16) {
            Log.i("OTAUpdater", "frame too short");
            return;
        }
        short head = ByteUtils.Unpacker.readShort(frameData, 0);
        if (!Protocol.isValidHead(head)) {
            Log.i("OTAUpdater", "not ValidHead head" + head);
            return;
        }
        short target = ByteUtils.Unpacker.readShort(frameData, 2);
        short key = ByteUtils.Unpacker.readShort(frameData, 4);
        if (!Protocol.isValidKey(key)) {
            Log.i("OTAUpdater", "not ValidKey key" + key);
            return;
        }
        int length = ByteUtils.Reader.readShort(frameData, 6);
        short offset = ByteUtils.Reader.readShort(frameData, 8);
        short frametype = ByteUtils.Reader.readShort(frameData, 12);
        // The length field counts the header too: a length of 28 leaves 12 payload bytes, copied
        // from indexes 16 to 27. A length of 16 or less leaves the empty array, and a length past
        // the received bytes drops the frame.
        length = length - 16;
        short datalength = (short) length;
        if (datalength > frameData.length - 16) {
            Log.i("OTAUpdater", "frame length " + length + " exceeds received data " + (frameData.length - 16));
            return;
        }

        if (datalength > 0) {
            dividedData = new byte[datalength];
            for (int i = 0; i < dividedData.length; i++) {
                dividedData[i] = frameData[i + 16];
            }
        }
        // Any exception during dispatch clears ready and reports status 153 instead of reaching
        // the code that called onReceive.
        try {
            dispatchResponse(key, offset, frametype, dividedData);
        } catch (Exception e) {
            e.printStackTrace();
            ready = false;
            callback.onStatus(153);

        }
    }

    private void sendData(byte[] shakeData) {
        Log.i("OTAUpdater", "sendData " + ByteUtils.toHexString(shakeData, shakeData.length));
        sender.send(Protocol.buildFrame(sendDataCmd, 0, 0, shakeData));
    }

    private void sendShake(byte[] shakeData) {
        Log.i("OTAUpdater", "shake " + ByteUtils.toHexString(shakeData, shakeData.length));
        Log.i("OTAUpdater", "shake all" + ByteUtils.toHexString(Protocol.buildFrame(keyShakeCmd, 0, 0, shakeData), Protocol.buildFrame(keyShakeCmd, 0, 0, shakeData).length));
        sender.send(Protocol.buildFrame(keyShakeCmd, 0, 0, shakeData));
    }

    /**
     * Shake and state queries send frames with a null payload.
     */
    private void checkShakeStatus() {
        Log.i("OTAUpdater", "checkShakeStatus");
        sender.send(Protocol.buildFrame(checkShakeCmd, 0, 0, null));
    }

    /**
     * Runs when no state answer arrives within two seconds; each run re-posts itself through
     * checkMachineState, so retries repeat until a state answer or cancelTimeout removes the task.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            checkMachineState();
        }
    };

    /**
     * The retry is posted before the query is sent, so a device that never answers keeps being
     * polled every two seconds.
     */
    private void checkMachineState() {
        Log.i("OTAUpdater", "checkMachineState");
        handler.postDelayed(timeoutTask, 2000);
        sender.send(Protocol.buildFrame(checkMachineCmd, 0, 0, null));
    }

    private void finishUpdate() {
        Log.i("OTAUpdater", "finishUpdate");
        sender.send(Protocol.buildFrame(finishCmd, 0, 0, null));
    }

    private void sendReboot() {
        sender.send(Protocol.buildFrame(rebootCmd, 0, 0, null));
    }

    private void sendReset() {
        sender.send(Protocol.buildFrame(resetCmd, 0, 0, null));
    }

    /**
     * Only clears ready: the pending retry keeps polling until the next state answer cancels it,
     * and that answer is ignored.
     */
    public void suspendUpdate2() {
        Log.d("OTAUpdater", "suspendUpdate() called with: ");
        ready = false;
    }

    /**
     * The request's listener becomes callback and must be non-null once answers arrive, since
     * status, progress and completion go to it directly.
     */
    public void startUpdate2(UpdateRequest request) {
        Log.d("OTAUpdater", "startUpdate() called with:  listener = [" + request.getListener() + "]");
        initParts(request.getParts());
        partId = partManager.getFirstPartId();
        callback = request.getListener();
        ready = false;
        startShake(partId);
    }

    /**
     * Each call must hold one whole frame, since no bytes are kept between calls.
     */
    public void onReceive(byte[] data) {
        parseFrame(data);
    }

    /**
     * Sends the command frame directly, outside the answer-driven flow.
     */
    public void reboot() {
        sendReboot();
    }

    public void reset() {
        sendReset();
    }

    /**
     * Removes any pending retry without changing ready.
     */
    public void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Instance field initializers run before the constructor body, so this text is set before any
     * answer is dispatched even though it is declared last.
     */
    private String unknownText = "UNKNOWN";
}
