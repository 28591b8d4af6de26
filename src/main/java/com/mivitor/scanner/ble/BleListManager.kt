/*
 * Keeps one shared, MAC-deduplicated list of scanner devices and refreshes it through the BLE
 * library's scan callbacks. `init` must run first, because bonded-device lookup dereferences the
 * stored `application`. When a scan starts, the list is seeded with already connected devices and
 * then bonded ones. Each newly advertising device is added as it appears. When the scan finishes,
 * the list is rebuilt, and instances already known are kept.
 */
package com.mivitor.scanner.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.scan.BleScanRuleConfig
import com.mivitor.scanner.ble.callback.BleScanResultCallBack

@SuppressLint("MissingPermission")
object BleListManager {
    internal val manager: BleManager = BleManager.getInstance()!!

    /**
     * Each MAC appears at most once; at scan finish the whole list is replaced by a new one, so a
     * reference held from before goes stale.
     */
    var scannerDevices: MutableList<BleScannerDevice> = mutableListOf()

    internal var application: Application? = null

    var disconnectHandler: ((device: BleScannerDevice, success: Boolean) -> Unit)? = null

    /**
     * Writes are split at 20 and operations time out after 5000 ms.
     */
    fun init(application: Application) {
        this.application = application
        manager.init(application)
        manager
            .enableLog(true)
            .setSplitWriteNum(20)
            .setOperateTimeout(5000)
    }

    /**
     * Returns only bonded devices that are currently connected and whose name ends with "-HID".
     * Without the connect permission it returns an empty list.
     */
    internal fun getBondedDevices(): List<BleScannerDevice> {
        if (ActivityCompat.checkSelfPermission(
                application!!,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Bonded devices cannot be read without the BLUETOOTH_CONNECT permission
            return listOf()
        }
        val allScannerDevices =
            manager.bluetoothAdapter.bondedDevices.filter { device: BluetoothDevice ->
                // isConnected is a hidden API, so it is called via reflection
                val method = device.javaClass.getMethod("isConnected")
                // A failed reflective lookup or call throws out of this filter and is not caught
                // here.
                val connected = method.invoke(device) as Boolean
                if (!connected) return@filter false
                // A null name counts as no match, so "Pad-HID" is kept and "Pad" is dropped.
                return@filter device.name?.endsWith("-HID") ?: false
            }

        return allScannerDevices.map { device ->
            return@map BleScannerDevice(
                BleDevice(
                    device
                )
            )
        }
    }

    fun scan(callback: BleScanResultCallBack) {
        // After 5000 ms the scan stops and `onScanFinished` runs.
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setScanTimeOut(5000)
            .build()
        manager
            .initScanRule(
                scanRuleConfig
            )
        manager.scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                // Only connected devices whose product contains "lixin@" are kept. They go in
                // first, then bonded devices, and a MAC already in the list is skipped.
                val connectedDevices =
                    manager.allConnectedDevice?.map { BleScannerDevice(it) }
                        ?.filter { it.product?.contains("lixin@") ?: false } ?: listOf()
                connectedDevices.forEach { device ->
                    if (scannerDevices.none { it.getMac() == device.getMac() }) scannerDevices.add(device)
                }
                val bondDevices = getBondedDevices()
                bondDevices.forEach { device ->
                    if (scannerDevices.none { it.getMac() == device.getMac() }) scannerDevices.add(device)
                }
                callback.onScanStarted(scannerDevices)
            }

            override fun onScanning(bleDevice: BleDevice) {
                val device = BleScannerDevice(bleDevice)
                // Repeated advertisements from a known MAC do not reach `callback.onScanning`;
                // only the first one does.
                if (device.product?.contains("lixin@") != true) return
                if (scannerDevices.none { it.getMac() == device.getMac() }) {
                    scannerDevices.add(device)
                    callback.onScanning(device)
                }
            }

            override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
                val newList = mutableListOf<BleScannerDevice>()
                val connectedDevices =
                    manager.allConnectedDevice?.map { BleScannerDevice(it) }
                        ?.filter { it.product?.contains("lixin@") ?: false }
                        ?: listOf()
                newList.addAll(connectedDevices)
                // The lock is held only while the library's result list is copied and filtered;
                // the merge runs afterwards.
                synchronized(scanResultList) {
                    scanResultList
                        .map { BleScannerDevice(it) }
                        .filter { it.product?.contains("lixin@") ?: false }
                }.forEach { device ->
                    if (newList.none { it.getMac() == device.getMac() }) newList.add(device)
                }
                val bondDevices = getBondedDevices()
                bondDevices.forEach { device ->
                    if (newList.none { it.getMac() == device.getMac() }) newList.add(device)
                }
                // Keep already known device instances, add the new ones
                val merged = mutableListOf<BleScannerDevice>()
                // The new order is connected, then scanned, then bonded, and unseen devices are
                // dropped. For example, with known {A, B} and found {B, C}, the result is the old
                // B instance plus the new C.
                newList.forEach { device ->
                    val item = scannerDevices.firstOrNull { it.getMac() == device.getMac() }
                    if (item == null) merged.add(device)
                    else merged.add(item)
                }
                scannerDevices = merged
                callback.onScanFinished(scannerDevices)
            }
        })
    }

    fun stopScan() {
        manager.cancelScan()
        Class.forName("com.sun.jna.Native")
    }
}
