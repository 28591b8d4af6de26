/*
 * Replacement for FastBle's BleScanCallback, which no registry here serves:
 * only the members this project calls, written from those calls.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Each device seen for the first time in this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** At the time-out or at cancelScan, with every device seen. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
