/*
 * Connects a command transport to the app's listeners. The constructor wraps the connection in a
 * CommandTransport, registers this object as its callback and builds a Handler. Each dispatch is
 * then either handled on the caller's thread (the feature and folder-list answers) or posted to
 * that Handler. The Handler's handleMessage picks a Protocol parser by message code and passes the
 * result to the matching listener. All setters except setRawDataListener store their listener
 * before sending the query, so the listener is in place when the reply arrives. Several listeners
 * are cleared after one delivery, and supportedFeature decides how element records are sized.
 */
package app.pelmetro;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class BluzClient implements CommandHandler.Callback {
    /**
     * Only the detail, data, intList, alarmList, fileList, status and folderList listeners are set
     * to null after their first delivery. The response, element, folderStatus, folderInfo, custom
     * and raw listeners stay until they are replaced.
     */
    private Protocol.IntListListener intListListener = null;
    private Protocol.AlarmListListener alarmListListener = null;
    private Protocol.FileListListener fileListListener = null;
    private Protocol.StatusListener statusListener = null;
    private Protocol.FolderListListener folderListListener = null;
    private Protocol.ResponseListener responseListener = null;
    private Protocol.DetailListener detailListener = null;
    private Protocol.DataListener dataListener = null;
    private Protocol.ElementListListener elementListListener = null;
    private Protocol.FolderStatusListener folderStatusListener = null;
    private Protocol.FolderInfoListListener folderInfoListListener = null;
    private Protocol.CustomInfoListener customInfoListener = null;
    /**
     * Holds the same object as customInfoListener, since setCustomInfoListener sets both. This
     * field is checked for the 16642 answer on the dispatching thread. customInfoListener instead
     * receives unrecognised codes on the Handler thread.
     */
    private Protocol.CustomInfoListener customDataListener = null;
    private Protocol.RawDataListener rawDataListener = null;
    private CommandTransport transport = null;
    /**
     * Stays -1 until a 16642 answer arrives while customDataListener is set. Because -1 has every
     * bit set, ElementInfo.size(-1) counts all five optional blocks: 5 + 65 + 93 + 53 + 53 + 53 =
     * 322 bytes per element.
     */
    private int supportedFeature = -1;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread running the
     * constructor. BluzClient must therefore be built on a thread that has a Looper, and
     * handleMessage runs on that thread.
     */
    private Handler handler = null;

    /**
     * setCallback runs before createHandler. Any dispatch arriving between the two finds handler
     * still null, so it is logged and dropped instead of delivered.
     */
    public BluzClient(com.actions.ibluz.a.c_2 connection) {
        transport = new CommandTransport(connection);
        transport.init();
        transport.setCallback(this);
        createHandler();
    }

    /**
     * Each sendCommand overload fills every argument it is not given with Integer.MIN_VALUE and
     * forwards to send.
     */
    private void sendCommand(int command) {
        send(command, Integer.MIN_VALUE, Integer.MIN_VALUE, null);
    }

    private void sendCommand(int command, int arg) {
        send(command, arg, Integer.MIN_VALUE, null);
    }

    private void sendCommand(int command, int arg, byte[] data) {
        send(command, arg, Integer.MIN_VALUE, data);
    }

    /**
     * handleMessage switches on message.what. It always casts message.obj to the payload byte
     * array, and reads arg1 or arg2 as a record count or extra value depending on the code.
     */
    @SuppressLint("HandlerLeak")
    private void createHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Protocol.CommandHeader commandHeader;
                Protocol.ConfigInfo configInfo;
                Protocol.PlayInfo playInfo;
                Protocol.ExtraResponse extraResponse;
                Protocol.AudioInfo audioInfo;
                Protocol.ShortResponse shortResponse = null;
                int i = 0;
                byte[] buffer = (byte[]) message.obj;
                // Code 16640 is left out of verbose logging; every other code is logged before the
                // switch.
                if (message.what != 16640) {
                    Log.v("BluzClient", "msg what:" + message.what);
                }
                switch (message.what) {
                    case 16640:
                        if (responseListener != null) {
                            commandHeader = new Protocol.CommandHeader(buffer, 0);
                            audioInfo = null;
                            extraResponse = null;
                            playInfo = null;
                            configInfo = null;
                            // Only a buffer longer than the 24-byte header carries a payload;
                            // otherwise onResponse gets null for all five payload arguments. With
                            // a payload, exactly one is built, chosen by header type: 3 gives
                            // ExtraResponse, 4 PlayInfo, 5 ShortResponse, 13 or 21 AudioInfo, and
                            // any other type ConfigInfo.
                            if (buffer.length > Protocol.CommandHeader.size()) {
                                // i is still 0 here, so the payload always starts right after the
                                // header, at offset 24.
                                int payloadOffset = i + Protocol.CommandHeader.size();
                                switch (commandHeader.type) {
                                    case 3:
                                        extraResponse = new Protocol.ExtraResponse(buffer, payloadOffset);
                                        break;
                                    case 4:
                                        playInfo = new Protocol.PlayInfo(buffer, payloadOffset);
                                        break;
                                    case 5:
                                        shortResponse = new Protocol.ShortResponse(buffer, payloadOffset);
                                        break;
                                    case 13:
                                    case 21:
                                        audioInfo = new Protocol.AudioInfo(buffer, payloadOffset);
                                        break;
                                    default:
                                        configInfo = new Protocol.ConfigInfo(buffer, payloadOffset);
                                        break;
                                }
                            }
                            responseListener.onResponse(commandHeader, configInfo, playInfo, extraResponse, audioInfo, shortResponse);
                            return;
                        }
                        return;
                    case 16656:
                        if (detailListener != null) {
                            Protocol.DetailInfo detailInfo = new Protocol.DetailInfo(buffer, 0);
                            detailListener.onDetail(detailInfo);
                            // Cleared after one delivery, so a later 16656 is ignored until a new
                            // listener is set.
                            detailListener = null;
                            return;
                        }
                        return;
                    case 16657:
                        if (dataListener != null) {
                            dataListener.onData(message.arg1, buffer);
                            dataListener = null;
                            return;
                        }
                        return;
                    case 16658:
                        if (elementListListener != null) {
                            ArrayList arrayList = new ArrayList();
                            // Record size depends on supportedFeature. For example, only bit 24
                            // set gives 70 bytes, and the initial -1 gives 322. arg1 supplies the
                            // count, capped by how many whole records the buffer holds.
                            int elementSize = Protocol.ElementInfo.size(supportedFeature);
                            int elementCount = itemCount(message.arg1, buffer, elementSize);
                            while (i < elementCount) {
                                arrayList.add(new Protocol.ElementInfo(buffer, elementSize * i, supportedFeature));
                                i++;
                            }
                            elementListListener.onElementList(arrayList);
                            return;
                        }
                        return;
                    case 16659:
                        if (folderStatusListener != null) {
                            Protocol.FolderStatus folderStatus = new Protocol.FolderStatus(message.arg1, buffer);
                            folderStatusListener.onFolderStatus(folderStatus);
                            return;
                        }
                        return;
                    case 16660:
                        if (folderInfoListListener != null) {
                            ArrayList arrayList2 = new ArrayList();
                            // Unlike the other counted lists, this code takes its record count
                            // from arg2 rather than arg1.
                            int folderInfoCount = itemCount(message.arg2, buffer, Protocol.FolderInfo.size());
                            while (i < folderInfoCount) {
                                arrayList2.add(new Protocol.FolderInfo(buffer, Protocol.FolderInfo.size() * i));
                                i++;
                            }
                            folderInfoListListener.onFolderInfoList(arrayList2);
                            return;
                        }
                        return;
                    case 16672:
                        if (intListListener != null) {
                            ArrayList arrayList3 = new ArrayList();
                            // No count is used here: whole 4-byte items are read while they fit. A
                            // 10-byte buffer yields 2 items, and the last 2 bytes are ignored.
                            for (int offset = 0; offset + Protocol.IntItem.size() <= buffer.length; offset += Protocol.IntItem.size()) {
                                arrayList3.add(new Protocol.IntItem(buffer, offset));
                            }
                            intListListener.onIntList(arrayList3);
                            intListListener = null;
                            return;
                        }
                        return;
                    case 16688:
                        if (alarmListListener != null) {
                            ArrayList arrayList4 = new ArrayList();
                            // Whole 44-byte alarms are read while they fit. A 100-byte buffer
                            // yields 2 alarms (88 bytes), and the remaining 12 bytes are dropped.
                            for (int offset = 0; offset + Protocol.AlarmInfo.size() <= buffer.length; offset += Protocol.AlarmInfo.size()) {
                                arrayList4.add(new Protocol.AlarmInfo(buffer, offset));
                            }
                            alarmListListener.onAlarmList(arrayList4);
                            alarmListListener = null;
                            return;
                        }
                        return;
                    case 16689:
                        if (fileListListener != null) {
                            ArrayList arrayList5 = new ArrayList();
                            // arg1 is the reported file count, bounded by the 64-byte records
                            // actually present.
                            int fileCount = itemCount(message.arg1, buffer, Protocol.FileItem.size());
                            while (i < fileCount) {
                                arrayList5.add(new Protocol.FileItem(buffer, Protocol.FileItem.size() * i));
                                i++;
                            }
                            fileListListener.onFileList(arrayList5);
                            fileListListener = null;
                            return;
                        }
                        return;
                    case 16691:
                        if (statusListener != null) {
                            statusListener.onStatus(new Protocol.StatusInfo(buffer, 0));
                            statusListener = null;
                            return;
                        }
                        return;
                    // Any unrecognised code goes to both customInfoListener and rawDataListener if
                    // they are set, and neither is cleared. The raw listener gets the code, both
                    // args and the data packed back into one array by Codec.Packer.pack.
                    default:
                        if (customInfoListener != null) {
                            Log.i("BluzClient", "OnCustomInfoListener");
                            customInfoListener.onCustomInfo(message.what, message.arg1, message.arg2, (byte[]) message.obj);
                        }
                        if (rawDataListener != null) {
                            Log.v("BluzClient", "handle custom data" + message.what);
                            rawDataListener.onRawData(Codec.Packer.pack(message.what, message.arg1, message.arg2, (byte[]) message.obj));
                            return;
                        }
                        return;
                }
            }
        };
    }


    private void send(int command, int arg1, int arg2, byte[] data) {
        transport.send(command, arg1, arg2, data);
    }

    /**
     * Bounds a reported count by the bytes present. With count 5, a 100-byte buffer and 32-byte
     * items, 100 / 32 = 3, so 3 is returned. A null buffer, non-positive item size or non-positive
     * count gives 0. This keeps the parsing loops from indexing past the buffer.
     */
    private static int itemCount(int count, byte[] buffer, int itemSize) {
        if (buffer == null || itemSize <= 0 || count <= 0) {
            return 0;
        }
        return Math.min(count, buffer.length / itemSize);
    }

    // Feature and music-folder answers are handled directly on the calling thread.
    private boolean isMainThreadCommand(int command) {
        // Returns false only for 16642, 16643 and 16690; every other code is routed through the
        // Handler.
        return (command == 16643 || command == 16690 || command == 16642) ? false : true;
    }

    /**
     * Runs on whatever thread called dispatch. Both the listener callbacks and the
     * supportedFeature write therefore happen off the Handler thread that later reads
     * supportedFeature.
     */
    private void handleNonMainThread(int command, int arg1, int arg2, byte[] data) {
        switch (command) {
            case 16642:
                Log.i("BluzClient", "Ans_SUPPORT_FEATURE :" + arg1);
                if (customDataListener != null) {
                    // supportedFeature is written only when customDataListener is set. Otherwise
                    // the answer is logged and dropped, and element records keep being sized with
                    // the earlier value.
                    supportedFeature = arg1;
                    customDataListener.onCustomInfo(command, arg1, arg2, data);
                    return;
                }
                return;
            case 16643:
            case 16690:
                Log.i("BluzClient", "ANS_MUSIC_FOLDER :" + arg1);
                if (folderListListener != null) {
                    ArrayList arrayList = new ArrayList();
                    // arg1 is the folder count, capped by the number of whole 32-byte FolderItem
                    // records in data.
                    int folderCount = itemCount(arg1, data, Protocol.FolderItem.size());
                    for (int i = 0; i < folderCount; i++) {
                        arrayList.add(new Protocol.FolderItem(data, Protocol.FolderItem.size() * i));
                    }
                    folderListListener.onFolderList(arrayList);
                    folderListListener = null;
                    return;
                }
                return;
            default:
                Log.w("BluzClient", "invalid command in non main thread:" + command);
                return;
        }
    }

    /**
     * Sends command 21249 with arg1 0 and no data.
     */
    public void requestStatus() {
        sendCommand(21249, 0);
    }

    @Override
    public void dispatch(int command, int arg1, int arg2, byte[] data) {
        if (isMainThreadCommand(command)) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(command, arg1, arg2, data));
                return;
            } else {
                Log.w("BluzClient", "Handler not ready yet");
                return;
            }
        }
        Log.i("BluzClient", "notify dealNonMainThread");
        handleNonMainThread(command, arg1, arg2, data);
    }

    /**
     * Sends command 21248 with arg1 0 and the packet's 8-byte encoding as data.
     */
    public void sendPacket(Protocol.Packet packet) {
        sendCommand(21248, 0, packet.toBytes());
    }

    public void setRawDataListener(Protocol.RawDataListener rawDataListener) {
        this.rawDataListener = rawDataListener;
    }

    /**
     * Stores the listener in both custom fields, then sends 20738. The 16642 answer to that sets
     * supportedFeature, so element records parsed before it arrives use the initial -1.
     */
    public void setCustomInfoListener(Protocol.CustomInfoListener customInfoListener) {
        customDataListener = customInfoListener;
        this.customInfoListener = customInfoListener;
        Log.i("BluzClient", "send QUE_SUPPORT_FEATURE");
        sendCommand(20738);
    }

    /**
     * The listener is stored before 20739 is sent, so the 16643 or 16690 answer, handled on the
     * dispatching thread, finds it. It is cleared after one list.
     */
    public void setFolderListListener(Protocol.FolderListListener folderListListener) {
        this.folderListListener = folderListListener;
        sendCommand(20739);
    }

    /**
     * Sends 20752. The next 16656 is parsed into DetailInfo for this listener, which is then
     * cleared.
     */
    public void setDetailListener(Protocol.DetailListener detailListener) {
        this.detailListener = detailListener;
        sendCommand(20752);
    }

    /**
     * Sends 20768. The next 16672 delivers its int list to this listener, which is then cleared.
     */
    public void setIntListListener(Protocol.IntListListener intListListener) {
        this.intListListener = intListListener;
        sendCommand(20768);
    }

    /**
     * Sends 20736. Unlike most listeners, this one stays set and receives every later 16640
     * message.
     */
    public void setResponseListener(Protocol.ResponseListener responseListener) {
        this.responseListener = responseListener;
        sendCommand(20736);
    }

    /**
     * Passes the bytes to transport.sendRaw without a command code or arguments.
     */
    public void sendRaw(byte[] data) {
        transport.sendRaw(data);
    }
}
