/*
 * Declares scan callbacks: start and finish each receive a device list, and onScanning receives
 * one non-null device per call.
 */
package com.mivitor.scanner.ble.callback

import com.mivitor.scanner.ble.BleScannerDevice

interface BleScanResultCallBack {
    fun onScanStarted(scanResultList: List<BleScannerDevice>)
    fun onScanning(device: BleScannerDevice)
    fun onScanFinished(scanResultList: List<BleScannerDevice>)
}
