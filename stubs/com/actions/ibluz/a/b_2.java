// Stand-in for the Actions iBluz SDK's connection manager (obfuscated name com.actions.ibluz.a.b_2),
// written from its callers: it opens the SPP link (c_2) to the first bonded device that accepts
// one, and tells its listener on the main thread when that device connects and disconnects.
package com.actions.ibluz.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

public class b_2 extends c_2 {

    public interface a_2 {
        /** The device is connected. */
        void a(BluetoothDevice device);

        /** The device is disconnected. */
        void b(BluetoothDevice device);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private volatile a_2 listener;
    private volatile BluetoothDevice device;
    private boolean connecting;

    b_2(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sets the listener; a listener set while no device is connected starts a connection. */
    public synchronized void a(a_2 listener) {
        this.listener = listener;
        if (listener == null || device != null || connecting) {
            return;
        }
        connecting = true;
        new Thread("iBluz connect") {
            @Override
            public void run() {
                BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                    try {
                        open(bonded.createRfcommSocketToServiceRecord(SPP_UUID));
                        connected(bonded);
                        break;
                    } catch (IOException e) {
                        Log.i("iBluz", bonded.getAddress() + " refused: " + e.getMessage());
                    }
                }
                synchronized (b_2.this) {
                    connecting = false;
                }
            }
        }.start();
    }

    /** Releases the link. */
    public void g() {
        listener = null;
        close();
    }

    private void connected(final BluetoothDevice bonded) {
        device = bonded;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                a_2 current = listener;
                if (current != null) {
                    current.a(bonded);
                }
            }
        });
    }

    @Override
    protected void onClosed() {
        final BluetoothDevice closed = device;
        device = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                a_2 current = listener;
                if (current != null && closed != null) {
                    current.b(closed);
                }
            }
        });
    }
}
