/*
 * Builds an object only for a pid whose command line passes the name check. Failing to read the
 * file surfaces as IOException, while a name that fails the check surfaces as
 * NotAndroidAppProcessException, so callers can tell the two apart.
 */
package com.garrobex.serialdevicemanager.utilssio.androidprocesses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A running app, read from /proc/&lt;pid&gt;/cmdline: an app process is named by its package.
 */
public class AndroidAppProcess {

    public static class NotAndroidAppProcessException extends Exception {
        public NotAndroidAppProcessException(int pid) {
            super("pid " + pid + " is not an app process");
        }
    }

    public final int pid;
    public final String name;

    public AndroidAppProcess(int pid) throws IOException, NotAndroidAppProcessException {
        this.pid = pid;
        // A single read of at most 256 bytes, so a longer command line is cut off. The name is the
        // part before the first NUL: "a.b\0x" gives "a.b".
        byte[] buffer = new byte[256];
        int length;
        try (FileInputStream in = new FileInputStream(new File("/proc/" + pid + "/cmdline"))) {
            length = in.read(buffer);
        }
        // read returns -1 for an empty file, which gives an empty name and so the exception.
        String cmdline = length > 0 ? new String(buffer, 0, length, "UTF-8") : "";
        int end = cmdline.indexOf('\0');
        name = (end >= 0 ? cmdline.substring(0, end) : cmdline).trim();
        // a package name: dotted, not a path
        if (name.isEmpty() || name.startsWith("/") || name.indexOf('.') < 0) {
            throw new NotAndroidAppProcessException(pid);
        }
    }
}
