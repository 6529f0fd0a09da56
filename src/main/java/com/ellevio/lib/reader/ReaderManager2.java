/*
 * Keeps one Reader for the whole process. The reader is chosen from the saved UHF module type in
 * DeviceOptions or, when that type matches none of the explicit cases, found by probing each
 * module in turn. getInstance creates or reuses the shared reader, release gives one reference
 * back and destroys the reader once none remain, and detectModule and checkModule do the probing.
 * The reader and its count are static fields shared by all callers.
 */
package com.ellevio.lib.reader;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.rfid.LogLevel;
import com.ellevio.lib.rfid.ModuleReader;
import com.ellevio.lib.rfid.StubReader;
import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.system.codes.RfidModule;
import com.ellevio.lib.system.device.DeviceOptions;

/**
 * Process-wide shared Reader with a reference count. Each non-null result from getInstance counts
 * as one reference, and release drops one; the reader is destroyed when the count reaches zero.
 */
public class ReaderManager2 {
    private static final String TAG = ReaderManager2.class.getSimpleName();
    private static Reader instance = null;
    /**
     * Counts outstanding getInstance results, and the first creation sets it to 1. For example,
     * two getInstance calls give 1 then 2, and two release calls bring it to 1 then 0, so only the
     * second release destroys the reader.
     */
    private static int refCount = 0;
    private static int initCount = 0;

    public static Reader getInstance() {
        if (instance == null) {

            RfidModule type = DeviceOptions.getInstance().getUhfType();

            if (LogLevel.isEnabled(1)) {
                Log2.info(TAG, "INFO. getInstance() - {%s}", type);
            }

            /**
             * 1. Singleton Reader 인스턴스를 초기화
             */
            switch (type) {
            // Saved types build the reader directly, without the check() probe that checkModule
            // runs.
            case I900MA:
                instance = new StubReader();
                refCount++;
                break;
            case ATX00S_1:
                instance = new ModuleReader();
                refCount++;
                break;
            case AT6EM_1:
                // Unsupported types leave the instance null and the count unchanged, so
                // getInstance returns null.
                Log2.error(TAG, "ERROR. getInstance() - Not supported AT6EM reader");
                break;
            case AT9200P_1:
                Log2.error(TAG, "ERROR. getInstance() - Not supported AT9200 reader");
                break;
            default:
                // Auto detected
                instance = detectModule();
                break;
            }

        } else {
            /**
             * 2. Singleton Reader 인스턴스 카운트 증가
             */
            refCount++;

            if (LogLevel.isEnabled(1)) {
                Log2.info(TAG, "INFO. getInstance() - {%d}", refCount);
            }
        }

        return instance;
    }

    public static void release() {
        if (instance != null) {
            if (LogLevel.isEnabled(1)) {
                Log2.debug(TAG, "INFO. onDestroy() - {%s}", instance.getAction());
            }

            // Each release stops a running operation, even when other references remain.
            if (instance.getAction() != ReaderAction.Stop) {
                instance.stopOperation();
            }

            refCount--;
        }

        // Only the last reference destroys the reader; a release with no instance changes nothing.
        if (refCount <= 0 && instance != null) {
            instance.destroy();
            instance = null;
        }

        if (LogLevel.isEnabled(1)) {
            Log2.info(TAG, "INFO. onDestroy(%s)", refCount);
        }
    }

    /**
     * Tries each RfidModule in declaration order and keeps the first that verifies. Its type is
     * saved, so later getInstance calls skip detection. Calling this directly replaces the shared
     * instance and adds a reference.
     */
    public static Reader detectModule() {
        if (LogLevel.isEnabled(1)) {
            Log2.info(TAG, "+++INFO. checkAutoModule()");
        }

        DeviceOptions options = DeviceOptions.getInstance();

        // Only I900MA and ATX00S_1 can succeed, because checkModule returns null for every other
        // type; a candidate whose check() fails is dropped and the loop moves on.
        for (RfidModule type : RfidModule.values()) {
            Reader reader = checkModule(type);
            if (reader == null) {
                continue;
            } else {
                options.setUhfType(type);
                options.save();

                instance = reader;
                refCount++;

                Log2.info(TAG, "---INFO. checkAutoModule() - {%s}", type);
                return instance;
            }
        }

        Log2.error(TAG, "ERROR. checkAutoModule() - Not found UHF module");
        return null;
    }

    public static Reader checkModule(RfidModule type) {
        if (LogLevel.isEnabled(1)) {
            Log2.info(TAG, "+++INFO. checkModule(%s)", type);
        }

        Reader reader = null;

        switch (type) {
        case I900MA:
            /**
             * Module Reader 인스턴스를 초기화
             */
            reader = new StubReader();
            break;
        case ATX00S_1:
            /**
             * Module Reader 인스턴스를 초기화
             */
            reader = new ModuleReader();
            break;
        case AT6EM_1:
            Log2.error(TAG, "ERROR. checkModule(%s) - Not supported AT6EM reader", type);
            return null;
        case AT9200P_1:
            Log2.error(TAG, "ERROR. checkModule(%s) - Not supported AT9200 reader", type);
            return null;
        default:
            Log2.error(TAG, "ERROR. checkModule(%s) - Unknown module type", type);
            return null;
        }

        // check() is the only verification; a reader that fails it is not returned, and the caller
        // sees null just as for an unsupported type.
        if (!reader.check()) {
            Log2.error(TAG, "ERROR. checkModule(%s) - Failed to check module", type);
            reader = null;
        } else {
            if (LogLevel.isEnabled(1)) {
                Log2.info(TAG, "---INFO. checkModule(%s)", type);
            }
        }

        return reader;
    }
}
