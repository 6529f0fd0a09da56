/*
 * Maps Build.MODEL to a DeviceModel and keeps the result in a static field, so later calls skip
 * the comparisons. Most models match an exact name, some with an alternate spelling. The HILTI
 * variants match a fixed prefix.
 */
package com.ellevio.lib.system.device;

import android.os.Build;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.system.codes.DeviceModel;

public class DeviceTypeDetector {

    private static final String TAG = DeviceTypeDetector.class.getSimpleName();

    /**
     * Unknown also means not yet detected, so an unrecognized device repeats the comparisons on
     * every call.
     */
    private static DeviceModel cachedType = DeviceModel.Unknown;

    public static DeviceModel detect() {
        if (cachedType != DeviceModel.Unknown)
            return cachedType;

        String model = Build.MODEL;
        String display = Build.DISPLAY;

        Log2.info(TAG, "INFO. Model [%s] , Dispaly [%s]", model, display);

        // Matching is exact and case-sensitive. For example, "AT 911" and "AT911" both give AT911,
        // while "at911" falls through to Unknown.
        if (model.equals("AT911") || model.equals("AT 911")) {
            cachedType = DeviceModel.AT911;
        } else if (model.equals("AT911N")) {
            cachedType = DeviceModel.AT911N;
        } else if (model.equals("AT511")) {
            cachedType = DeviceModel.AT511;
        } else if (model.equals("XCRF1003") || model.equals("XC1003")) {
            cachedType = DeviceModel.XCRF1003;
        } else if (model.equals("AT311")) {
            cachedType = DeviceModel.AT311;
        } else if (model.equals("AT312")) {
            cachedType = DeviceModel.AT312;
        } else if (model.startsWith("2085958.01")) {
            cachedType = DeviceModel.AT911_HILTI_US;
        } else if (model.startsWith("2088529.01")) {
            cachedType = DeviceModel.AT911_HILTI_EU;
        } else if (model.startsWith("2085958.02")) {
            cachedType = DeviceModel.AT911N_HILTI_US;
        } else if (model.startsWith("2088529.02")) {
            cachedType = DeviceModel.AT911N_HILTI_EU;
        } else if (model.equals("AT870A")) {
            cachedType = DeviceModel.AT870A;
        } else {
            // This value is not kept as a final answer, because the check at the top treats
            // Unknown as uncached.
            cachedType = DeviceModel.Unknown;
        }

        Log2.info(TAG, "INFO. Device Type is [%s]", cachedType.toString());

        return cachedType;
    }
}
