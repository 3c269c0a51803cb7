/*
 * Reports the SSH state as Connecting, then idles in half-second sleeps until stopAll clears the
 * flag (which reports Disconnected) or the thread is interrupted.
 */
package app.tunnel.ssh2.tunnel;

import de.blinkt.openvpn.core.TkLogStatus;

/** The SSH tunnel's worker: runs until stopAll. */
public class SSHThread implements Runnable {
    /**
     * Volatile so that a stopAll call from another thread is seen by the loop within one sleep.
     */
    private volatile boolean running;

    @Override
    public void run() {
        running = true;
        TkLogStatus.updateStateString("Connecting", "SSH");
        while (running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void stopAll() {
        running = false;
        TkLogStatus.updateStateString("Disconnected", "SSH");
    }
}
