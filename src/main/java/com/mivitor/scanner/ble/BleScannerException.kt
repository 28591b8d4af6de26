/*
 * Pairs a numeric code with the message; BleScannerDevice always uses code 1.
 */
package com.mivitor.scanner.ble

class BleScannerException(
    val code: Int,
    message: String
): Throwable(message)
