package com.ellevio.lib.util;

public class ThreadUtil {
    /**
     * Sleeps; an interrupt only ends the sleep early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // the callers poll, so they simply look again sooner
        }
    }
}
