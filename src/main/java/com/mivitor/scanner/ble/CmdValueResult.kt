/*
 * Holds one parsed value together with an integer status code.
 */
package com.mivitor.scanner.ble

data class CmdValueResult<T>(
    val data: T,
    val status: Int,
)
