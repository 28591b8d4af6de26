/*
 * Declares the callbacks that report how a connection attempt on a BleScannerDevice ends: success
 * with a GATT handle and status, failure with a BleException, or disconnection.
 */
package com.mivitor.scanner.ble.callback

import android.bluetooth.BluetoothGatt
import com.clj.fastble.exception.BleException
import com.mivitor.scanner.ble.BleScannerDevice

interface BleConnectResultCallBack {
    fun onConnectSuccess(bleDevice: BleScannerDevice?, gatt: BluetoothGatt?, status: Int)
    fun onConnectFail(bleDevice: BleScannerDevice?, exception: BleException?)
    /**
     * Every object parameter is nullable, so implementations must handle a missing device or gatt.
     */
    fun onDisconnect(
        isActiveDisConnected: Boolean,
        device: BleScannerDevice?,
        gatt: BluetoothGatt?,
        status: Int
    )
}
