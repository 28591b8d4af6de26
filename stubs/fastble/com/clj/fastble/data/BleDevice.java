/*
 * Replacement for FastBle's BleDevice, which no registry here serves:
 * only the members this project calls, written from those calls.
 */
package com.clj.fastble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/** A remote device, with the scan record of the advert it was found by, when there was one. */
public class BleDevice {
    private final BluetoothDevice device;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device) {
        this(device, null);
    }

    public BleDevice(BluetoothDevice device, byte[] scanRecord) {
        this.device = device;
        this.scanRecord = scanRecord;
    }

    /**
     * FastBle gives a null name and MAC when its device is null, but this stub throws instead.
     */
    @SuppressLint("MissingPermission")
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
