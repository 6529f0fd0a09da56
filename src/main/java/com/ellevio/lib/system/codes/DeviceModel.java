package com.ellevio.lib.system.codes;

/**
 * Handheld models that carry the UHF module, as DeviceTypeDetector tells them from Build.MODEL.
 */
public enum DeviceModel {
    Unknown,
    AT311,
    AT312,
    AT511,
    AT870A,
    AT911,
    AT911N,
    AT911_HILTI_US,
    AT911_HILTI_EU,
    AT911N_HILTI_US,
    AT911N_HILTI_EU,
    XCRF1003
}
