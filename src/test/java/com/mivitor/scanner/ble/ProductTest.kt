/*
 * Checks the product read from an advert's manufacturer data for both layouts, for a record cut
 * short and for no record at all.
 */
package com.mivitor.scanner.ble

import android.bluetooth.BluetoothAdapter
import com.clj.fastble.data.BleDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductTest {
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:00:00:00:00:09")

    private fun product(record: ByteArray?) = BleScannerDevice(BleDevice(device, record)).product

    /**
     * bytes() lets values above 127, such as 0xFF, be written as ints; toByte keeps the low 8
     * bits.
     */
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun productReadsBothLayoutsWithTheCompanyIdHighByteFirst() {
        val flags = bytes(2, 0x01, 0x06)
        // Company id 0x6C69 ("li") goes over the air low byte first.
        val newer = bytes(9, 0xFF, 0x69, 0x6C) + "xin@A1".toByteArray()
        assertEquals("lixin@A1", product(flags + newer + ByteArray(20)))
        // Length 16 adds seven bytes after the text, which the product must leave out.
        val older = bytes(16, 0xFF, 0x69, 0x6C) + "xin@A1".toByteArray() + bytes(0, 1, 2, 3, 4, 5, 6)
        assertEquals("lixin@A1", product(flags + older))
        // A structure that runs past the end gives no manufacturer data.
        assertEquals("", product(flags + newer.copyOf(6)))
        assertEquals(null, product(null))
    }
}
