package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Converters of tag data that the Serial Device Manager offers its clients.
 */
public interface iSioUtils {
    String hexToGenProb1(String hex);

    String hexToRFIDJournal2013(String hex);
}
