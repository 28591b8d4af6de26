/*
 * Selects whether BleTaskManager runs a task as a read or a write.
 */
package com.mivitor.scanner.ble

enum class BleTaskMethod {
    Write,
    Read,
}
