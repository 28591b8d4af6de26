/*
 * The library's example: an app finds a scanner, connects, runs each job and disconnects.
 * Robolectric plays Android and stubs/scanner plays the scanner. Robolectric starts a program only
 * through JUnit, so run() carries @Test; it checks nothing and prints what it gets:
 *     mvn -q test -Dtest=Example
 */
package com.mivitor.scanner.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.mivitor.scanner.ble.BleListManager
import com.mivitor.scanner.ble.BleScannerDevice
import com.mivitor.scanner.ble.callback.BleScanResultCallBack
import com.mivitor.scanner.standin.ScannerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Under this runner the main looper moves only as far as the code idles it, so every callback
 * below arrives inside idle(), and each wait loops on it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The host's part: Android gives the application, the user grants the permissions and
        // switches Bluetooth on, and a scanner nearby advertises.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        ScannerStandIn("C0:FF:EE:00:00:01", "SCANNER-HID").advertise()

        // The app's part.
        BleListManager.init(application)
        var found: List<BleScannerDevice>? = null
        BleListManager.scan(object : BleScanResultCallBack {
            override fun onScanStarted(scanResultList: List<BleScannerDevice>) =
                println("Scan started, ${scanResultList.size} known")

            override fun onScanning(device: BleScannerDevice) =
                println("Found ${device.getName()} ${device.getMac()} ${device.product}")

            override fun onScanFinished(scanResultList: List<BleScannerDevice>) {
                found = scanResultList
            }
        })
        // Each pass runs 100 ms of looper time, so a scan that ends after about 5 s, as ScanTest
        // shows, takes some fifty passes.
        while (found == null) idle()
        println("Scan finished: ${found!!.map { it.getName() }}")

        // first() throws NoSuchElementException when nothing was found.
        val scanner = found!!.first()
        val messager = scanner.messager
        // step hands connect a completion that stores its Result; every job after it needs the
        // link that connect sets up.
        step("Connect") { scanner.connect(it) }
        println("State: ${scanner.connectState}")
        step("Battery level") { messager.getBatteryInfo(it) }
        step("Hardware info") { messager.getHardwareInfo(it) }
        step("Cached barcodes") { messager.getInventoryNum(it) }
        step("Firmware version") { messager.getVersion(it) }
        step("Settings") { messager.getSettingInfo(it) }
        // The edit takes one name=value text; the settings read next should list volume as 5, as
        // DeviceJobsTest checks.
        step("Set volume=5") { messager.setSettingInfo("volume=5", it) }
        step("Settings") { messager.getSettingInfo(it) }
        step("Open all codes") { messager.openAllCode(0, it) }
        step("Close all codes") { messager.closeAllCode(0, it) }
        step("Reset all codes") { messager.resetAllCode(it) }
        step("Rename to DESK-7") { messager.setName("DESK-7", it) }
        println("Name: ${scanner.getName()}")
        // The number goes on unchanged; DeviceJobsTest expects the scanner's clock to equal it
        // afterwards.
        step("Set the clock") { messager.setTime(1765432100000, it) }
        step("Upload the cache") { messager.inventoryUploadCache(it) }
        step("Upload the cache count") { messager.inventoryUploadCacheNumber(it) }
        step("Clear the cache") { messager.inventoryClearCache(it) }
        step("Cached barcodes") { messager.getInventoryNum(it) }
        step("Factory reset") { messager.setReset(it) }
        step("Restart") { messager.setRestart(it) }
        // The handler is set just before the disconnect so that it reports this one; its second
        // argument tells whether the app asked for the disconnect, which is true here.
        BleListManager.disconnectHandler = { device, active -> println("Disconnected ${device.getMac()}, asked: $active") }
        step("Disconnect") { scanner.disconnect(it) }
    }

    // Runs the main looper, as Android does.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * step starts call with a completion that stores the Result, then idles the looper until the
     * Result is set, so every job must complete through the main looper.
     */
    private fun <T> step(name: String, call: ((Result<T>) -> Unit) -> Unit) {
        var result: Result<T>? = null
        call { result = it }
        // There is no deadline here, unlike TestHost.await: a job the scanner never answers ends
        // only when the library fails it, as its task timer does after 3 s in MessagerRulesTest.
        while (result == null) idle()
        // fold prints Unit as ok, any other value by its toString and a failure by its message, so
        // a battery level of 87 prints "Battery level: 87".
        println("$name: " + result!!.fold({ if (it == Unit) "ok" else it }, { "failed, ${it.message}" }))
    }
}
