/*
 * Holds a list of parsed items together with an integer status code.
 */
package com.mivitor.scanner.ble

data class CmdBytesResult<T>(
    val data: List<T>,
    val status: Int,
)
