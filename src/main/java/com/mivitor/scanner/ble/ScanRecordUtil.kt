/*
 * Walks an advert's raw bytes one structure at a time and gives back only the manufacturer
 * payloads, each without its two company-id bytes, or null when a structure is cut short.
 */
package com.mivitor.scanner.ble

import android.util.SparseArray

/**
 * Reads an advert's scan record: a run of [length, type, data] structures. Only the
 * manufacturer-specific ones (type 0xFF) are kept, keyed by their little-endian company id.
 */
class ScanRecordUtil private constructor(
    val manufacturerSpecificData: SparseArray<ByteArray>,
) {
    companion object {
        private const val TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF

        /**
         * Null when a structure runs past the end of the bytes. A zero length ends the record,
         * as the padding after the last structure does.
         */
        fun parseFromBytes(scanRecord: ByteArray): ScanRecordUtil? {
            val manufacturerData = SparseArray<ByteArray>()
            var index = 0
            while (index < scanRecord.size) {
                val length = scanRecord[index].toInt() and 0xFF
                if (length == 0) break
                // The length byte counts the type byte and the data but not itself, so a structure
                // ends at index + length; with index 3 and length 9 it ends at 12, and the record
                // needs at least 13 bytes.
                if (index + length >= scanRecord.size) return null
                val type = scanRecord[index + 1].toInt() and 0xFF
                // A 0xFF structure shorter than 3 has no room for both company-id bytes, so it is
                // skipped.
                if (type == TYPE_MANUFACTURER_SPECIFIC_DATA && length >= 3) {
                    val companyId = (scanRecord[index + 2].toInt() and 0xFF) or
                        ((scanRecord[index + 3].toInt() and 0xFF) shl 8)
                    manufacturerData.put(companyId, scanRecord.copyOfRange(index + 4, index + length + 1))
                }
                index += length + 1
            }
            return ScanRecordUtil(manufacturerData)
        }
    }
}
