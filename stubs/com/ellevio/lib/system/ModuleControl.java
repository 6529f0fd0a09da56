/*
 * Stand-in for the handheld's power switches of the built-in UHF module (device code). It keeps
 * the state the library sets, so a test or run can see that the module was powered.
 */
package com.ellevio.lib.system;

public class ModuleControl {
    private static boolean modulePower;
    private static boolean readerPower;

    public static synchronized void setModulePower(boolean on) {
        modulePower = on;
    }

    public static synchronized void setReaderPower(boolean on) {
        readerPower = on;
    }

    public static synchronized boolean isPowered() {
        return modulePower || readerPower;
    }
}
