/*
 * Reports a parse as loading, as success with raw bytes, or as an error with its cause. `Success`
 * compares and hashes by array content rather than by array identity.
 */
package com.mivitor.scanner.ble

sealed class BleParseEvent {
    data object Loading: BleParseEvent()
    class Success(val data: ByteArray): BleParseEvent() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Success

            return data.contentEquals(other.data)
        }

        override fun hashCode(): Int {
            return data.contentHashCode()
        }
    }
    data class Error(val error: Throwable): BleParseEvent()
}
