/*
 * A single shared instance holds one DataTransferStats, on which callers mark when a connection
 * starts and stops.
 */
package com.eltatia.tunnel.utils;

/** Connection statistics: when the current connection started and stopped. */
public class StatisticsGraphData {
    private static final StatisticsGraphData INSTANCE = new StatisticsGraphData();
    private final DataTransferStats stats = new DataTransferStats();

    public static StatisticsGraphData getStatisticData() { return INSTANCE; }

    public DataTransferStats getDataTransferStats() { return stats; }

    public static class DataTransferStats {
        public long connectedSince;
        public boolean connected;

        /**
         * A new start resets connectedSince to now, in milliseconds since the epoch.
         */
        public void startConnected() { connected = true; connectedSince = System.currentTimeMillis(); }

        /**
         * connectedSince is kept, so the last start time can still be read after a stop.
         */
        public void stop() { connected = false; }
    }
}
