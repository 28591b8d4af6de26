/*
 * Replacement for FastBle's BleException, which no registry here serves:
 * only the members this project calls, written from those calls.
 */
package com.clj.fastble.exception;

/**
 * Unlike FastBle's abstract BleException, this stub is concrete and holds no error code.
 */
public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException: " + description;
    }
}
