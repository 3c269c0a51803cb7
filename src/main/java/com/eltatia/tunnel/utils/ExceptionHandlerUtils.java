/*
 * Uncaught-exception handler that logs under the tag Tunnel and then passes the exception on to
 * the default handler it captured when it was built, so that handler's behaviour is kept.
 */
package com.eltatia.tunnel.utils;

import android.content.Context;
import android.util.Log;

/** Logs an uncaught exception, then hands it to the handler that was in place before. */
public class ExceptionHandlerUtils implements Thread.UncaughtExceptionHandler {
    /**
     * Captured at construction, so it is whatever default was installed before this handler was
     * created.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public ExceptionHandlerUtils(Context context) {
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("Tunnel", "Uncaught exception in " + t.getName(), e);
        if (previous != null) previous.uncaughtException(t, e);
    }
}
