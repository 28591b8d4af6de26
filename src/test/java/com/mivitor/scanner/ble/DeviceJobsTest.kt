/*
 * Checks each scanner job through the messager against a connected ScannerStandIn, which
 * ConnectedScannerTest sets up. Every call goes through TestHost.await. The assertions then read
 * back what the scanner holds afterwards, such as its battery, settings, clock and cache, or the
 * frames it received, in order, taking each frame's first byte as its command.
 */
package com.mivitor.scanner.ble

import android.bluetooth.BluetoothDevice
import com.mivitor.scanner.standin.ScannerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest : ConnectedScannerTest() {
    /**
     * associate turns the reply's list of name/value maps into one map that can be compared with
     * the scanner's own; a name given twice keeps its last value.
     */
    private fun settings() = TestHost.await { messager.getSettingInfo(it) }.getOrThrow()
        .associate { it["name"] to it["value"] }

    @Test
    fun connectBondsAnHidScannerSubscribesAndAuthorizes() {
        val hid = ScannerStandIn("AA:00:00:00:00:02", "SCAN-HID")
        val other = TestHost.find(hid.advertise())
        assertEquals(BleScannerConnectState.DISCONNECTED, other.connectState)
        var result: Result<Unit>? = null
        other.connect { result = it }
        // CONNECTING holds from the call until the looper runs; idle is used here instead of await
        // so that this state can be seen.
        assertEquals(BleScannerConnectState.CONNECTING, other.connectState)
        TestHost.idle(300)
        assertEquals(BleScannerConnectState.CONNECTED, other.connectState)
        assertEquals(true, result?.isSuccess)
        // The test expects connect to bond this scanner but to leave SCAN-PAD from the setup
        // unbonded.
        assertEquals(BluetoothDevice.BOND_BONDED, hid.device.bondState)
        assertEquals(BluetoothDevice.BOND_NONE, scanner.device.bondState)
        // single() also requires that connecting wrote just one frame, the authorization, command
        // 0x01.
        assertEquals(0x01, hid.frames.single()[0].toInt())
    }

    @Test
    fun disconnectTellsTheHandler() {
        var told: Pair<BleScannerDevice, Boolean>? = null
        BleListManager.disconnectHandler = { d, active -> told = d to active }
        TestHost.await { device.disconnect(it) }.getOrThrow()
        assertEquals(BleScannerConnectState.DISCONNECTED, device.connectState)
        // The flag is true because the app itself asked for the disconnect.
        assertEquals(device to true, told)
        assertFalse(BleListManager.manager.isConnected(device.device))
    }

    @Test
    fun batteryLevel() {
        // 64 differs from the 87 the scanner otherwise reports, so a pass means the level was
        // really read.
        scanner.battery = 64
        assertEquals(64, TestHost.await { messager.getBatteryInfo(it) }.getOrThrow())
    }

    @Test
    fun hardwareInfo() {
        assertEquals("HW-2.1", TestHost.await { messager.getHardwareInfo(it) }.getOrThrow())
    }

    @Test
    fun cachedBarcodeCount() {
        // 300 does not fit in one byte, so the count has to be decoded from more than one.
        scanner.cachedBarcodes = 300
        assertEquals(300, TestHost.await { messager.getInventoryNum(it) }.getOrThrow())
    }

    @Test
    fun firmwareVersion() {
        assertEquals("V1.0.3", TestHost.await { messager.getVersion(it) }.getOrThrow())
    }

    @Test
    fun readSettings() {
        assertEquals(ScannerStandIn.DEFAULT_SETTINGS, settings())
        // A payload of 128 bytes or more: its length byte reads negative when signed.
        scanner.settings["prefix"] = "P".repeat(100)
        assertEquals(scanner.settings, settings())
    }

    @Test
    fun changeSettingReadsEditsAndReadsBack() {
        assertEquals(listOf<Map<String, String>>(), TestHost.await { messager.setSettingInfo("volume=5", it) }.getOrThrow())
        assertEquals("5", scanner.settings["volume"])
        // 1 is the authorization from the setup; then come 4, 5, 4, because the edit reads the
        // settings, writes the change and reads them back.
        assertEquals(listOf(1, 4, 5, 4), scanner.frames.map { it[0].toInt() })
        assertEquals("5", settings()["volume"])
    }

    @Test
    fun symbologies() {
        TestHost.await { messager.openAllCode(0, it) }.getOrThrow()
        assertEquals("all", scanner.settings["codes"])
        TestHost.await { messager.closeAllCode(0, it) }.getOrThrow()
        assertEquals("none", scanner.settings["codes"])
        TestHost.await { messager.resetAllCode(it) }.getOrThrow()
        assertEquals("default", scanner.settings["codes"])
    }

    @Test
    fun factoryResetAndRestart() {
        // A changed setting makes the reset's effect visible.
        scanner.settings["beep"] = "0"
        TestHost.await { messager.setReset(it) }.getOrThrow()
        assertEquals(ScannerStandIn.DEFAULT_SETTINGS, scanner.settings)
        TestHost.await { messager.setRestart(it) }.getOrThrow()
        assertEquals(1, scanner.restarts)
    }

    @Test
    fun rename() {
        TestHost.await { messager.setName("DESK-7", it) }.getOrThrow()
        assertEquals("DESK-7", device.getName())
    }

    @Test
    fun setClock() {
        TestHost.await { messager.setTime(1_765_432_100_000, it) }.getOrThrow()
        assertEquals(1_765_432_100_000, scanner.clock)
    }

    @Test
    fun inventoryCache() {
        TestHost.await { messager.inventoryUploadCache(it) }.getOrThrow()
        assertEquals(12, scanner.uploadedBarcodes)
        TestHost.await { messager.inventoryUploadCacheNumber(it) }.getOrThrow()
        // Only the first three bytes of the last frame written are checked, the command byte
        // first.
        assertEquals(listOf(0x0B, 1, 2), scanner.frames.last().take(3).map { it.toInt() })
        TestHost.await { messager.inventoryClearCache(it) }.getOrThrow()
        assertEquals(0, TestHost.await { messager.getInventoryNum(it) }.getOrThrow())
    }
}
