/*
 * Stand-in for a scanner, the device, on Robolectric's Bluetooth shadows (test side). It
 * advertises, takes the GATT connection and answers each command frame from its own state, in
 * the frames of stubs/scanner_cmd: [command, payload length n, n payload bytes, checksum].
 */
package com.mivitor.scanner.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class ScannerStandIn(
    val mac: String,
    name: String,
    // What the manufacturer data reads once the company id's high byte is put first.
    private val product: String = "lixin@X3",
    // The older devices' layout: the product, a zero, then six trailing bytes.
    private val oldLayout: Boolean = false,
) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val main = Handler(Looper.getMainLooper())
    val device: BluetoothDevice = adapter.getRemoteDevice(mac)

    var name: String = name
        set(value) {
            field = value
            shadowOf(device).setName(value)
        }
    var battery = 87
        set(value) {
            field = value
            batteryLevel.value = byteArrayOf(value.toByte())
        }
    val hardware = "HW-2.1"
    val version = "V1.0.3"
    var settings = DEFAULT_SETTINGS.toMutableMap()
    var cachedBarcodes = 12
    // Barcodes sent to the host by the upload command.
    var uploadedBarcodes = 0
    var clock = 0L
    var restarts = 0

    // A silent scanner takes every frame and answers none.
    var silent = false
    // Without it, Android refuses to turn notification on for ff01.
    var notifiable = true
    // Each whole frame received, in order.
    val frames = mutableListOf<ByteArray>()
    private var gatt: BluetoothGatt? = null

    private val notify = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY).apply {
        addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val batteryLevel = characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ)
    private val services = listOf(
        service(SERVICE, notify, characteristic(HARDWARE, BluetoothGattCharacteristic.PROPERTY_READ).apply {
            value = hardware.toByteArray()
        }, characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE),
            characteristic(AUTH, BluetoothGattCharacteristic.PROPERTY_WRITE)),
        service(BATTERY_SERVICE, batteryLevel),
    )
    private val received = mutableMapOf<UUID, MutableList<Byte>>()

    init {
        // Into the device's shadow and the 2A19 characteristic.
        this.name = name
        this.battery = battery
        // An unbonded device accepts the phone's bond request.
        shadowOf(device).setCreatedBond(true)
        shadowOf(device).setGattConnectionInterceptor(::accept)
    }

    /** Puts its advert where the phone's LE scans find it. */
    fun advertise(): ScannerStandIn {
        val maker = product.toByteArray()
        var data = byteArrayOf(maker[1], maker[0]) + maker.copyOfRange(2, maker.size)
        if (oldLayout) data += byteArrayOf(0) + mac.split(":").map { it.toInt(16).toByte() }
        val record = byteArrayOf(2, 0x01, 0x06, (data.size + 1).toByte(), 0xFF.toByte()) + data
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L)
        )
        return this
    }

    /** Bonded to the phone and connected as a keyboard, as an HID scanner is. */
    fun pairAsKeyboard(): ScannerStandIn {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(device).setConnected(true)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        return this
    }

    private fun accept(gatt: BluetoothGatt) {
        this.gatt = gatt
        val shadow = shadowOf(gatt)
        services.forEach { shadow.addDiscoverableService(it) }
        if (notifiable) shadow.allowCharacteristicNotification(notify)
        val phone = shadow.gattCallback
        // Hands every call on to the phone's callback, and sees each write.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                phone.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                phone.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                phone.onDescriptorWrite(gatt, descriptor, status)

            @Deprecated("Robolectric calls the newer form, which hands on to this one")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                phone.onCharacteristicRead(gatt, characteristic, status)

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = phone.onMtuChanged(gatt, mtu, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                phone.onCharacteristicWrite(gatt, characteristic, status)
                take(characteristic.uuid, characteristic.value, phone)
            }
        })
        main.post { shadow.notifyConnection(mac) }
    }

    private fun take(uuid: UUID, packet: ByteArray, phone: BluetoothGattCallback) {
        val buffer = received.getOrPut(uuid) { mutableListOf() }
        buffer.addAll(packet.toList())
        while (buffer.size >= 2 && buffer.size >= (buffer[1].toInt() and 0xFF) + 3) {
            val frame = buffer.take((buffer[1].toInt() and 0xFF) + 3).toByteArray()
            repeat(frame.size) { buffer.removeAt(0) }
            frames.add(frame)
            if (!silent) reply(answer(frame), phone)
        }
    }

    private fun answer(frame: ByteArray): ByteArray {
        val command = frame[0].toInt()
        val payload = frame.copyOfRange(2, frame.size - 1)
        if (checksum(frame, frame.size - 1) != frame.last()) return frame(command, byteArrayOf(1))
        when (command) {
            AUTHORIZE -> {}
            INVENTORY_NUM -> return frame(command, byteArrayOf((cachedBarcodes shr 8).toByte(), cachedBarcodes.toByte()))
            VERSION -> return frame(command, version.toByteArray())
            READ_SETTINGS -> return frame(command, settings.map { "${it.key}=${it.value}" }.joinToString(";").toByteArray())
            EDIT_SETTINGS -> settings = String(payload).split(";").associate {
                it.substringBefore("=") to it.substringAfter("=")
            }.toMutableMap()
            CODE_ENABLE -> settings["codes"] = CODES[payload[0].toInt()]
            RESET -> settings = DEFAULT_SETTINGS.toMutableMap()
            RESTART -> restarts++
            CHANGE_NAME -> if (payload.size <= MAX_NAME) name = String(payload) else return frame(command, byteArrayOf(1))
            CHANGE_TIME -> clock = payload.fold(0L) { time, byte -> time shl 8 or (byte.toLong() and 0xFF) }
            INVENTORY -> when (payload[0].toInt()) {
                0 -> cachedBarcodes = 0
                1 -> uploadedBarcodes += cachedBarcodes
            }
            else -> return frame(command, byteArrayOf(1))
        }
        return frame(command, byteArrayOf(0))
    }

    // Sent later, as a device does, in notifications of at most 20 bytes, while the phone has
    // notification on.
    private fun reply(frame: ByteArray, phone: BluetoothGattCallback) {
        frame.toList().chunked(20).forEach { packet ->
            main.post {
                val subscribed = notify.getDescriptor(CLIENT_CONFIG).value
                if (!subscribed.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return@post
                notify.value = packet.toByteArray()
                phone.onCharacteristicChanged(gatt, notify)
            }
        }
    }

    companion object {
        private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
        private val SERVICE = uuid("ff00")
        private val NOTIFY = uuid("ff01")
        private val HARDWARE = uuid("ff02")
        private val WRITE = uuid("ff04")
        private val AUTH = uuid("ff05")
        private val BATTERY_SERVICE = uuid("180f")
        private val BATTERY_LEVEL = uuid("2a19")
        private val CLIENT_CONFIG = uuid("2902")

        private const val AUTHORIZE = 0x01
        private const val INVENTORY_NUM = 0x02
        private const val VERSION = 0x03
        private const val READ_SETTINGS = 0x04
        private const val EDIT_SETTINGS = 0x05
        private const val CODE_ENABLE = 0x06
        private const val RESET = 0x07
        private const val RESTART = 0x08
        private const val CHANGE_NAME = 0x09
        private const val CHANGE_TIME = 0x0A
        private const val INVENTORY = 0x0B

        // The longest name that its advert has room for.
        const val MAX_NAME = 16
        private val CODES = listOf("none", "all", "default")
        val DEFAULT_SETTINGS = mapOf("volume" to "3", "beep" to "1", "vibrate" to "1", "sleep" to "10", "codes" to "default")

        private fun checksum(bytes: ByteArray, size: Int) = bytes.take(size).sumOf { it.toInt() and 0xFF }.toByte()

        fun frame(command: Int, payload: ByteArray): ByteArray {
            val frame = byteArrayOf(command.toByte(), payload.size.toByte()) + payload
            return frame + checksum(frame, frame.size)
        }

        private fun characteristic(uuid: UUID, properties: Int) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ)

        private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }
    }
}
