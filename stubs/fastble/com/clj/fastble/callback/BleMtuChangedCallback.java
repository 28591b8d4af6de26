/*
 * Replacement for FastBle's BleMtuChangedCallback, which no registry here serves:
 * only the members this project calls, written from those calls.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
