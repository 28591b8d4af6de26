/*
 * Plays the app's and Android's part for the tests under Robolectric. start() resets the
 * BleListManager singleton and sets up the host, idle and await move the main looper, and find and
 * connected give a test a scanner that has been found or connected. start() must run first,
 * because the others use BleListManager after init. ConnectedScannerTest chains start and
 * connected before each test.
 */
package com.mivitor.scanner.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.mivitor.scanner.ble.callback.BleScanResultCallBack
import com.mivitor.scanner.standin.ScannerStandIn
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** The app's and the host's part: permissions, Bluetooth on, init, and the main looper run. */
object TestHost {
    fun start() {
        // What a new process starts with; the singleton outlives a test.
        BleListManager.scannerDevices = mutableListOf()
        BleListManager.disconnectHandler = null
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        BleListManager.init(application)
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the call completes; the task timer fires in real time. */
    fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val result = AtomicReference<Result<T>>()
        call { result.set(it) }
        // 10 s of real time bounds the wait, well past the 3 s a task waits for a reply.
        val deadline = System.nanoTime() + 10_000_000_000
        while (result.get() == null && System.nanoTime() < deadline) {
            // Each pass runs 100 ms of looper time, while the 1 ms sleep lets the clock move
            // toward the real-time timer.
            idle(100)
            Thread.sleep(1)
        }
        return result.get() ?: throw AssertionError("no completion")
    }

    /** Scans until the time-out and gives what the app gets for the stand-in. */
    fun find(scanner: ScannerStandIn): BleScannerDevice {
        var found: List<BleScannerDevice> = listOf()
        BleListManager.scan(object : BleScanResultCallBack {
            override fun onScanStarted(scanResultList: List<BleScannerDevice>) {}
            override fun onScanning(device: BleScannerDevice) {}
            override fun onScanFinished(scanResultList: List<BleScannerDevice>) {
                found = scanResultList
            }
        })
        // 5100 ms outlasts the scan, which ScanTest shows finishing between 4900 and 5100 ms of
        // looper time.
        idle(5100)
        // first throws NoSuchElementException when the scan did not find that MAC.
        return found.first { it.getMac() == scanner.mac }
    }

    fun connected(scanner: ScannerStandIn): BleScannerDevice {
        val device = find(scanner.advertise())
        await { device.connect(it) }.getOrThrow()
        return device
    }
}

/** Each test starts with the stand-in scanner SCAN-PAD found and connected. */
abstract class ConnectedScannerTest {
    protected lateinit var scanner: ScannerStandIn
    protected lateinit var device: BleScannerDevice
    protected val messager get() = device.messager

    @Before
    fun connect() {
        TestHost.start()
        scanner = ScannerStandIn("AA:00:00:00:00:01", "SCAN-PAD")
        device = TestHost.connected(scanner)
    }
}
