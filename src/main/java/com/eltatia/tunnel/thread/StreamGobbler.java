/*
 * Thread that reads a stream as text lines in the platform's default charset and passes each one
 * to a listener. It ends at end of stream or on the first read error.
 */
package com.eltatia.tunnel.thread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Reads a stream line by line and hands each line on. */
public class StreamGobbler extends Thread {
    public interface OnLineListener {
        void onLine(String line);
    }

    private final InputStream in;
    private final OnLineListener listener;

    public StreamGobbler(InputStream in, OnLineListener listener) {
        this.in = in;
        this.listener = listener;
    }

    @Override
    public void run() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            // Lines arrive in order, without their terminators, on this thread; an exception
            // thrown by the listener is not caught and ends the thread.
            for (String line; (line = r.readLine()) != null; ) listener.onLine(line);
        } catch (IOException ignored) {
        }
    }
}
