/*
 * Runs two scans against several ScannerStandIn devices: advertising scanners of both layouts, one
 * advertiser with another product, and two bonded keyboards. The first scan must report the bonded
 * scanner at start, the advertisers while scanning, and all three at the end. The second scan
 * starts with one scanner connected and is stopped early; it must put that scanner first and hand
 * back the same objects.
 */
package com.mivitor.scanner.ble

import com.mivitor.scanner.ble.callback.BleScanResultCallBack
import com.mivitor.scanner.standin.ScannerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * Events keeps MACs for the first two callbacks but the device objects at the end, so that
     * identity can be compared later.
     */
    private class Events : BleScanResultCallBack {
        var started: List<String>? = null
        val scanning = mutableListOf<String>()
        var finished: List<BleScannerDevice>? = null

        override fun onScanStarted(scanResultList: List<BleScannerDevice>) {
            started = scanResultList.map { it.getMac()!! }
        }

        override fun onScanning(device: BleScannerDevice) {
            scanning.add(device.getMac()!!)
        }

        override fun onScanFinished(scanResultList: List<BleScannerDevice>) {
            finished = scanResultList
        }
    }

    @Test
    fun scanMergesConnectedScannedAndBondedScannersAndStopScanEndsIt() {
        TestHost.start()
        val newer = ScannerStandIn("AA:00:00:00:00:01", "SCAN-1").advertise()
        val older = ScannerStandIn("AA:00:00:00:00:02", "SCAN-2", "lixin@M1", oldLayout = true).advertise()
        ScannerStandIn("AA:00:00:00:00:03", "OTHER", "acme@Z9").advertise()
        val hid = ScannerStandIn("AA:00:00:00:00:04", "SCAN-HID").pairAsKeyboard()
        ScannerStandIn("AA:00:00:00:00:05", "KEYPAD").pairAsKeyboard()

        val first = Events()
        BleListManager.scan(first)
        // 4900 ms leaves the scan unfinished and 200 more end it, so the scan lasts between 4.9
        // and 5.1 s of looper time.
        TestHost.idle(4900)
        assertEquals(listOf(hid.mac), first.started)
        // Robolectric hands the adverts over in no fixed order.
        assertEquals(listOf(newer.mac, older.mac), first.scanning.sorted())
        assertEquals(null, first.finished)
        TestHost.idle(200)
        val found = first.finished!!.associateBy { it.getMac()!! }
        assertEquals(listOf(newer.mac, older.mac, hid.mac), found.keys.toList().sorted())
        assertEquals(hid.mac, first.finished!!.last().getMac())
        assertEquals("lixin@X3", found[newer.mac]!!.product)
        assertEquals("lixin@M1", found[older.mac]!!.product)
        assertEquals("SCAN-HID", found[hid.mac]!!.getName())

        TestHost.await { found[newer.mac]!!.connect(it) }.getOrThrow()
        val second = Events()
        BleListManager.scan(second)
        TestHost.idle(100)
        // stopScan ends the scan long before its timeout, and the finish still reports all three
        // known scanners.
        BleListManager.stopScan()
        TestHost.idle(100)
        assertEquals(listOf(newer.mac, older.mac, hid.mac), second.started!!.sorted())
        assertEquals(listOf<String>(), second.scanning)
        val again = second.finished!!
        // The connected scanner comes first, and each is the instance known before.
        assertEquals(newer.mac, again.first().getMac())
        assertEquals(3, again.size)
        // assertSame requires the very objects from the first scan, not equal copies.
        again.forEach { assertSame(found[it.getMac()], it) }
    }
}
