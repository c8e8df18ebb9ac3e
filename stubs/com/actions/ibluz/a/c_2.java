// Stand-in for the Actions iBluz SDK's connection (obfuscated name com.actions.ibluz.a.c_2),
// written from its callers: a Bluetooth SPP link (BluetoothSocket) that carries whole messages,
// each framed on the stream by its length (two bytes, high byte first), and delivers each
// received message to its receiver on the link's reading thread.
package com.actions.ibluz.a;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class c_2 {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface Receiver {
        void onReceive(byte[] message);
    }

    private BluetoothSocket socket;
    private DataOutputStream out;
    private volatile Receiver receiver;

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    /** Connects the socket if it is not yet, and reads its messages until it closes. */
    public void open(final BluetoothSocket socket) throws IOException {
        if (!socket.isConnected()) {
            socket.connect();
        }
        this.socket = socket;
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread("iBluz SPP") {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[] message = new byte[in.readUnsignedShort()];
                        in.readFully(message);
                        Receiver current = receiver;
                        if (current != null) {
                            current.onReceive(message);
                        }
                    }
                } catch (IOException e) {
                    Log.i("iBluz", "link closed: " + e.getMessage());
                }
                close();
                onClosed();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Returns false when the link is not open or the write fails. */
    public synchronized boolean write(byte[] message) {
        if (out == null) {
            return false;
        }
        try {
            out.writeShort(message.length);
            out.write(message);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.w("iBluz", "write failed", e);
            return false;
        }
    }

    public synchronized void close() {
        out = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w("iBluz", "close failed", e);
            }
        }
    }

    /** Called on the reading thread once the link has closed. */
    protected void onClosed() {
    }
}
