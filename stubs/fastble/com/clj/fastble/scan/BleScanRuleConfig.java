/*
 * Replacement for FastBle's BleScanRuleConfig, which no registry here serves:
 * only the members this project calls, written from those calls.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private long scanTimeOut = 10000;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        /** Milliseconds until the scan ends by itself; 0 or less scans until cancelScan. */
        public Builder setScanTimeOut(long scanTimeOut) {
            config.scanTimeOut = scanTimeOut;
            return this;
        }

        /**
         * This hands back the one config that later setter calls still change, whereas FastBle's
         * build makes a new one.
         */
        public BleScanRuleConfig build() {
            return config;
        }
    }
}
