/*
 * Stand-in for FastBle's BleScanCallback (com.clj.fastble), which no registry serves:
 * the events of BleManager.scan, on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Every advertisement that passes the scan rule, repeats included. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Each device that passes the scan rule, once per scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
