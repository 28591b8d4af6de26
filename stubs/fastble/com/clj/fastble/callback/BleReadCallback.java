/*
 * Replacement for FastBle's BleReadCallback, which no registry here serves:
 * only the members this project calls, written from those calls.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
