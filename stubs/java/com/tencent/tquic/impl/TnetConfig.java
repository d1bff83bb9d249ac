package com.tencent.tquic.impl;

/*
 * Stand-in for the TQUIC SDK's request settings (vendor SDK, not served). The stand-in request
 * uses the timeouts; the QUIC-only settings are kept.
 */
public class TnetConfig {
    boolean isCustom;
    int connectTimeoutMillis;
    int idleTimeoutMillis;
    int totalTimeoutMillis;
    boolean forceZeroRTT;
    boolean useSessionReuse;
    int congestionType;

    public static class Builder {
        private final TnetConfig config = new TnetConfig();

        public Builder setIsCustom(boolean isCustom) {
            config.isCustom = isCustom;
            return this;
        }

        public Builder setConnectTimeoutMillis(int millis) {
            config.connectTimeoutMillis = millis;
            return this;
        }

        public Builder setIdleTimeoutMillis(int millis) {
            config.idleTimeoutMillis = millis;
            return this;
        }

        public Builder setTotalTimeoutMillis(int millis) {
            config.totalTimeoutMillis = millis;
            return this;
        }

        public Builder setForceZeroRTT(boolean force) {
            config.forceZeroRTT = force;
            return this;
        }

        public Builder setUseSessionReuse(boolean reuse) {
            config.useSessionReuse = reuse;
            return this;
        }

        public Builder setCongestionType(int type) {
            config.congestionType = type;
            return this;
        }

        public TnetConfig build() {
            return config;
        }
    }
}
