/*
 * Connection states, each paired with a fixed integer code.
 */
package com.mivitor.scanner.ble

enum class BleScannerConnectState(val value: Int) {
    UNKNOWN(0),
    DISCONNECTED(1),
    DISCONNECTING(2),
    CONNECTED(3),
    CONNECTING(4);
}
