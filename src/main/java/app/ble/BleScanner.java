/*
 * Runs a timed Bluetooth LE discovery and reports it to one ScanListener. startScan2 posts
 * startScanTask to handler, which starts a batched BluetoothLeScanner scan and schedules
 * stopScanTask half a scanTimeout later; if no batch brought a device, that stop task falls back
 * to a BluetoothAdapter legacy scan with its own stop task. Starts, stops and the started and
 * stopped events go through handler, using message code 3333 for started and 3334 for stopped. The
 * flags isScanning, hasDevice, usingBleScanner and usingLegacyScanner carry state between those
 * posted tasks. Call init, or use the two-argument constructor, before scanning, since context and
 * listener are set only there.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleScanner {

    public static BleScanner instance;
    /**
     * Creates the shared instance lazily with the no-argument constructor, so it has no context or
     * listener until init is called.
     */
    public static BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    private BluetoothLeScanner leScanner;
    private BluetoothAdapter adapter;
    private Context context;
    private ScanListener listener;

    private boolean isScanning = false;
    private boolean isRelease = false;
    private boolean hasDevice = false;

    private boolean usingBleScanner = false;
    private boolean usingLegacyScanner = false;

    /**
     * Scan window in milliseconds; each scan phase runs for half of it, so 10000 gives 5000 ms per
     * phase.
     */
    private int scanTimeout = 10000;

    public BleScanner() {}

    public BleScanner(Context context, ScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Holds the latest ScanResult per device address, filled by onScanResult; a repeated address
     * overwrites its earlier entry, and flushResults empties the map.
     */
    private Map<String, ScanResult> scanResults = new HashMap<>();

    public void init(Context context, ScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Resolves adapter and leScanner from the system Bluetooth service on first use and caches
     * them; the legacy tasks call this only so that adapter is set.
     */
    private BluetoothLeScanner getLeScanner() {
        if (adapter == null && context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager.getAdapter();
        }

        if (leScanner == null && context != null) {
            leScanner = adapter.getBluetoothLeScanner();
        }
        return leScanner;
    }

    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            boolean isBleScanning = isScanning;

            DebugLog.debug("startBleScan Run mIsBleScanning = " + isBleScanning);

            // A second post while a scan runs does nothing, so repeated startScan2 calls do not
            // start overlapping scans.
            if (!isBleScanning) {
                ScanSettings settings = null;

                // All three branches set a 1000 ms report delay, so results arrive in batches
                // through onBatchScanResults; API 23 and up adds the all-matches callback type,
                // and API 26 and up also limits the scan to legacy advertising.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        settings = new ScanSettings.Builder()
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .setLegacy(true)
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setReportDelay(1000L)
                                .build();
                    } else {
                        settings = new ScanSettings.Builder()
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setReportDelay(1000L)
                                .build();
                    }
                } else {
                    settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setReportDelay(1000L)
                            .build();
                }

                // An empty filter list matches every advertiser.
                List<ScanFilter> filters = new ArrayList<ScanFilter>();

                try {
                    getLeScanner().startScan(filters, settings, scanCallback);
                } catch (Exception e) {
                    // If startScan throws, isScanning stays false, so the stop task posted here
                    // finds nothing running and no started event is sent.
                    handler.removeCallbacks(stopScanTask);
                    handler.postDelayed(stopScanTask, scanTimeout / 2);
                    return;
                }

                //返回成功
                isScanning = true;
                usingBleScanner = true;
                usingLegacyScanner = false;
                // Removing a pending 3333 before sending it keeps onScanStarted to one call per
                // start.
                handler.removeMessages(3333);
                handler.sendEmptyMessage(3333);
                //limit running task
                if (scanTimeout >= 0) {
                    // With the default 10000, stopScanTask runs 5000 ms after the scan starts;
                    // reposting cancels any earlier pending stop.
                    handler.removeCallbacks(stopScanTask);
                    handler.postDelayed(stopScanTask, scanTimeout / 2);
                }
            }
        }
    };

    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            boolean isBleScanning = isScanning;
            DebugLog.debug("stopBleScan run mIsBleScanning = " + isBleScanning);
            if (isBleScanning) {
                DebugLog.debug("stopBleScan run isRelease = " + isRelease);
                // Accumulated per-address results are flushed only when some batch reported a
                // device and the scanner is not released.
                if (hasDevice) {
                    if (!isRelease) {
                        flushResults();
                    }
                }
                handler.removeMessages(3332);
                getLeScanner().stopScan(scanCallback);
                handler.removeMessages(3334);
                // No device came from the batched scan, so the legacy scanner starts 500 ms later
                // while isScanning stays true and no stopped event goes out yet. Example:
                // startLegacyScanTask at 500 ms removes the 6000 ms stop and reposts it 5000 ms
                // after itself, so the legacy scan ends about 5500 ms after this point.
                if (!hasDevice) {
                    //try legacy scanner
                    usingBleScanner = false;
                    usingLegacyScanner = true;
                    handler.postDelayed(startLegacyScanTask, 500);
                    handler.postDelayed(stopLegacyScanTask, 6000);
                } else {
                    if (!isRelease) {
                        // The 3334 message clears isScanning and tells the listener the scan
                        // stopped, 500 ms after the scanner itself was stopped.
                        handler.sendEmptyMessageDelayed(3334, 500);
                    }
                }
            }
        }
    };

    private Runnable startLegacyScanTask = new Runnable() {
        @Override
        public void run() {
            boolean isBleScanning = isScanning;

            DebugLog.debug("startBleScan Run mIsBleScanning = " + isBleScanning);

            // Called only for its side effect of setting adapter.
            getLeScanner();
            adapter.startLeScan(legacyScanCallback);

            //返回成功
            isScanning = true;
            usingBleScanner = false;
            usingLegacyScanner = true;
            handler.removeMessages(3333);
            handler.sendEmptyMessage(3333);
            //limit running task
            if (scanTimeout >= 0) {
                handler.removeCallbacks(stopLegacyScanTask);
                handler.postDelayed(stopLegacyScanTask, scanTimeout / 2);
            }
        }
    };

    private Runnable stopLegacyScanTask = new Runnable() {
        @Override
        public void run() {
            boolean isBleScanning = isScanning;
            DebugLog.debug("stopBleScan run mIsBleScanning = " + isBleScanning);
            if (isBleScanning) {
                DebugLog.debug("stopBleScan run isRelease = " + isRelease);
                if (!isRelease) {
                    flushResults();
                }
                // Dropping a still-pending legacy start keeps the legacy scan from starting after
                // it has been stopped.
                handler.removeCallbacks(startLegacyScanTask);
                handler.removeMessages(3332);
                usingLegacyScanner = false;
                getLeScanner();
                adapter.stopLeScan(legacyScanCallback);
                handler.removeMessages(3334);
                if (!isRelease) {
                    handler.sendEmptyMessageDelayed(3334, 500);
                }
            }
        }
    };

    /**
     * Forwards each legacy hit with a non-null address straight to onDeviceFound, without
     * batching.
     */
    private BluetoothAdapter.LeScanCallback legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null && device.getAddress() != null && listener != null) {
                listener.onDeviceFound(device, rssi, scanRecord);
            }
        }
    };

    ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            if (results != null && results.size() > 0) {
                // Only the first result of a batch is checked; an address other than the all-zero
                // one marks that a device was seen, which decides in stopScanTask between
                // reporting and falling back to the legacy scan.
                if (!"00:00:00:00:00:00".equals(results.get(0).getDevice().getAddress())) {
                    hasDevice = true;
                }
            }

            if (listener != null) {
                // The batch is passed on even when it is null or empty.
                listener.onBatchResults(results);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Keying by address makes a later flush report each device once.
            if (result.getDevice() != null && result.getDevice().getAddress() != null) {
                scanResults.put(result.getDevice().getAddress(), result);
            }
        }
    };

    // 3332: flush results, 3333: scan started, 3334: scan stopped
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (3332 == msg.what) {
                if (isScanning) {
                    flushResults();
                }
            } else if (3333 == msg.what) {
                if (listener != null) {
                    listener.onScanStarted();
                }
            } else if (3334 == msg.what) {
                // The stopped event is skipped once released, but isScanning is still cleared so a
                // later startScan2 can run.
                if (!isRelease) {
                    if (listener != null) {
                        listener.onScanStopped();
                    }
                }
                isScanning = false;
            }
            return false;
        }
    });

    /**
     * Sends a copy of the collected results, possibly empty, then clears the map so the next flush
     * holds only newer results.
     */
    private void flushResults() {
        if (listener != null) {
            listener.onBatchResults(new ArrayList<ScanResult>(scanResults.values()));
        }
        scanResults.clear();
    }

    public void startScan2() {
        // hasDevice is reset so each run decides the legacy fallback from its own batches only.
        hasDevice = false;
        scanTimeout = 10000;
        DebugLog.debug("startBleScan post startBleScanRun");
        handler.post(startScanTask);
    }

    public void stopScan2() {
        DebugLog.debug("stopBleScan post stopBleScanRun");
        // Pending starts are cancelled first; a stop is posted only for the scanner type the flags
        // mark as in use, so with neither flag set nothing is stopped.
        handler.removeCallbacks(startScanTask);
        handler.removeCallbacks(startLegacyScanTask);
        if (usingBleScanner) {
            handler.post(stopScanTask);
        }
        if (usingLegacyScanner) {
            handler.post(stopLegacyScanTask);
        }
    }

    public boolean isScanning() {
        return this.isScanning;
    }

    /**
     * onDeviceFound receives only legacy-scan hits, while onBatchResults receives both the delayed
     * batches and the flushed per-address results.
     */
    public interface ScanListener {
        void onScanStarted();
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
        void onBatchResults(List<ScanResult> results);
        void onScanStopped();
    }
}
