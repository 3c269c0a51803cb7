/*
 * Runnable for its own thread that reports the whole seconds elapsed, once a second, until stopped
 * is set or the thread is interrupted.
 */
package com.eltatia.tunnel.service;

import de.blinkt.openvpn.core.TkLogStatus;

/** Reports the connection time once a second until stopped. */
public class StatusPoller implements Runnable {
    public volatile boolean stopped;
    /**
     * Taken at construction rather than when run starts, so time counts from creation.
     */
    private final long start = System.currentTimeMillis();

    @Override
    public void run() {
        while (!stopped) {
            TkLogStatus.updateConnectionTime((System.currentTimeMillis() - start) / 1000);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
