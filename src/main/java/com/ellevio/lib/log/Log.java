/*
 * Formats printf-style messages and passes them to android.util.Log at info, debug or error level;
 * the exception variant also attaches a throwable to the error entry.
 */
package com.ellevio.lib.log;

/**
 * The library's log: printf-style messages to Android's log under the caller's tag.
 */
public class Log {

    private static String format(String format, Object... args) {
        // A bad specifier or mismatched arguments make String.format throw, and the raw format
        // string is logged instead: "%d" with "x" logs "%d".
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    public static void info(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        android.util.Log.d(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        android.util.Log.e(tag, format(format, args));
    }

    public static void exception(String tag, Throwable e, String format, Object... args) {
        android.util.Log.e(tag, format(format, args), e);
    }
}
