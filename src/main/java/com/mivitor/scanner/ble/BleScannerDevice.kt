/*
 * Wraps one scanned BLE device. It derives a product string from the device's advertised
 * manufacturer data, then handles connection, bonding, message channel setup and disconnection
 * through the shared BleListManager.manager. Assigning device parses product again, so identifier
 * stays fixed while product follows the latest scan. connect reports success only after three
 * things: the GATT link is up, a 200 ms delay has passed, and messager.connect succeeds.
 * Disconnect results come back through disconnectCompletion, which is invoked only by the callback
 * that connect registers.
 */
package com.mivitor.scanner.ble

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

class BleScannerDevice(
    private val _device: BleDevice,
) {
    /**
     * Taken once from the constructor argument; unlike product, it does not change when device is
     * replaced.
     */
    val identifier: String = _device.mac
    var product: String? = null
    // 设备蓝牙状态
    var connectState = BleScannerConnectState.DISCONNECTED
    // 消息收发器
    var messager:BleMessager = BleMessager(this)

    // 断开状态下保存completion方法
    internal var disconnectCompletion: ((Result<Unit>) -> Unit)? = null

    // Java实体
    internal var device: BleDevice = _device
        set(value) {
            field = value
            // Rebuilds product on every assignment: null when there is no scan record, and an
            // empty string when the record has no manufacturer data.
            val scanRecordBytes = device.scanRecord
            this.product = if (scanRecordBytes != null) {
                val bleDeviceInfo: ScanRecordUtil? =
                    ScanRecordUtil.parseFromBytes(scanRecordBytes)
                var product = ""
                if (bleDeviceInfo != null) {
                    val data = bleDeviceInfo.manufacturerSpecificData
                    if (data != null && data.size() != 0) {
                        val value = data.valueAt(0)
                        val key = data.keyAt(0)
                        val manufacturerBytes = mutableListOf<Byte>()
                        // Only the first manufacturer entry is used, and its 16-bit key is put
                        // back in front of the value, high byte first, so key 0x1234 with value
                        // [A,B] gives [0x12,0x34,A,B].
                        manufacturerBytes.addAll(listOf((key shr 8 and 0xFF).toByte(), (key and 0xFF).toByte()))
                        manufacturerBytes.addAll(value!!.toList())

                        val firstZeroIndex = manufacturerBytes.indexOfFirst { it == 0.toByte() }
                        // A zero byte exactly seven from the end marks the old layout: the bytes
                        // before it form the product and the six after it are macBytes. For 15
                        // bytes with the zero at index 8, the product comes from indices 0 to 7.
                        if(firstZeroIndex != -1 && firstZeroIndex == manufacturerBytes.size - 7){
                            //是旧设备
                            val productBytes = manufacturerBytes.subList(0, firstZeroIndex)
                            val macBytes = manufacturerBytes.subList(firstZeroIndex + 1, manufacturerBytes.size)
                            product = String(productBytes.toByteArray())
                            println("productBytes: ${productBytes} macBytes: ${macBytes}")
                        }else{
                            // Otherwise all bytes, the key bytes included, are decoded as the
                            // product string with the platform default charset.
                            product = String(manufacturerBytes.toByteArray())
                        }
                    }
                }
                product
            } else null
        }

    init {
        // Property initializers bypass the setter, so this reassignment is what parses product at
        // construction.
        device = _device
    }

    fun getName(): String? {
        return device.name
    }

    fun getMac(): String? {
        return device.mac
    }

    private fun updateDevice(newDevice: BleDevice) {
        this.device = newDevice
    }

    internal fun createBond() {
        // Throws if BleListManager.application has not been set; without BLUETOOTH_CONNECT
        // permission it returns silently without bonding.
        val application = BleListManager.application!!
        if (ActivityCompat.checkSelfPermission(application, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val bondState = device.device.bondState
        val isHID = device.name?.endsWith("-HID") ?: false
        // Bonds only devices whose name ends in -HID and that have no bond and no bonding in
        // progress.
        if (isHID && bondState == BluetoothDevice.BOND_NONE) {
            device.device.createBond()
        }
    }

    fun connect(completion: (Result<Unit>) -> Unit) {
        // Held in a nullable copy that is cleared after the first result, so this callback never
        // reports twice.
        var completionHandler: ((Result<Unit>) -> Unit)? = completion
        this.connectState = BleScannerConnectState.CONNECTING
        BleListManager.manager.connect(device, object: BleGattCallback() {
            // 开始连接
            override fun onStartConnect() {
                Log.d("ScannerBridge", "onStartConnect")
            }

            // 连接失败
            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                Log.d("ScannerBridge", "onConnectFail ${exception?.description}")
                connectState = BleScannerConnectState.DISCONNECTED
                val ex = BleScannerException(1, exception?.description ?: "Connect failure")
                completionHandler?.invoke(Result.failure(ex))
                completionHandler = null
            }

            // 连接成功
            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                // 连接状态
                connectState = BleScannerConnectState.CONNECTED
                // Work after the link is made waits 200 ms on the main thread, then runs bonding,
                // packet split size 20 and message setup in that order.
                Handler(Looper.getMainLooper()).postDelayed({
                    createBond()
                    BleListManager.manager.setSplitWriteNum(20)
                    messageConnect(completionHandler)
                }, 200)
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                connectState = BleScannerConnectState.DISCONNECTED
                // The per-call disconnect completion and the manager-wide disconnectHandler each
                // fire once and are then cleared, so later drops only update connectState.
                val disconnectHandler = this@BleScannerDevice.disconnectCompletion
                Log.d("ScannerBridge", "onDisConnected isActiveDisConnected: ${isActiveDisConnected}")
                disconnectHandler?.invoke(Result.success(Unit))
                this@BleScannerDevice.disconnectCompletion = null
                BleListManager.disconnectHandler?.invoke(this@BleScannerDevice, isActiveDisConnected)
                BleListManager.disconnectHandler = null
            }

        })
    }

    internal fun messageConnect(completion: ((Result<Unit>) -> Unit)?) {
        var completionHandler = completion
        // On messager failure the link is torn down first, and the failure is reported from the
        // disconnect completion.
        messager.connect { result ->
            if (result.isSuccess) {
                completionHandler?.invoke(Result.success(Unit))
                completionHandler = null
            } else {
                disconnect {
                    completionHandler?.invoke(Result.failure(BleScannerException(1, "Connect failure")))
                    completionHandler = null
                }
            }
        }
    }

    private fun isHasMessageService(): Boolean {
        // Throws if the manager returns no service list; a service matches when its UUID string
        // contains BleMessager.serviceUUID.
        val services = BleListManager.manager.getBluetoothGattServices(device)!!
        return services.any{it.uuid.toString().contains(BleMessager.serviceUUID)}
    }


    // 掉线
    fun disconnect(completion: (Result<Unit>) -> Unit) {
        connectState = BleScannerConnectState.DISCONNECTING
        // When the device is not connected, no disconnect callback will come, so success is
        // reported at once and nothing is stored.
        if (!BleListManager.manager.isConnected(device)) {
            connectState = BleScannerConnectState.DISCONNECTED
            completion.invoke(Result.success(Unit))
            return
        }
        disconnectCompletion = completion
        println("Notify 00----- onDisConnected completion " + disconnectCompletion + " " + this.toString())
        BleListManager.manager.disconnect(device)
    }

    // 设置MTU
    private fun setMTU(mtu: Int, completion: (Result<Unit>) -> Unit) {
        // Maps the two MTU callbacks to one Result; the granted MTU value is not passed on.
        BleListManager.manager.setMtu(device, mtu, object: BleMtuChangedCallback() {
            // 设置MTU失败
            override fun onSetMTUFailure(exception: BleException?) {
                completion.invoke(Result.failure(BleScannerException(1, exception?.description ?: "setMTU failure")))
            }
            // 设置MTU成功，并获得当前设备传输支持的MTU值
            override fun onMtuChanged(mtu: Int) {
                completion.invoke(Result.success(Unit))
            }
        })
    }


}
