/*
 * Builds every command table once, when the class is first loaded, as a String array whose entry i
 * is the table's name, a colon and i. A setting's value picks its command by index, so each
 * table's length fixes which values have a command; nothing in this class sends, checks or filters
 * a command.
 */
package com.zallalio.barcode;

/**
 * The scan engine's command tables, indexed by a setting's value and sized by the ranges that
 * BCRManager checks (the option tables by the values their options take). The engine vendor's
 * command codes are not in the code: each entry names its table and value ("CMD_ANGLE:1"), as the
 * engine stand-in reads them.
 */
public class BCRConstants {
    /** Digits of a length, one command each. */
    public static final String[] NUM_INPUT = table("NUM_INPUT", 10);

    /** Commands not sent to a 1D or a 2D engine; none is known. */
    public static final String[] BLACKLIST_1D = {};
    public static final String[] BLACKLIST_2D = {};

    /**
     * Two entries, so only values 0 and 1 have a read-mode command; indexing with 2 or with a
     * negative value throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] CMD_READMODE = table("CMD_READMODE", 2);
    /**
     * Same size as CMD_READMODE but built under its own name, so entry 1 is
     * "CMD_READMODE_MDL2001:1" rather than "CMD_READMODE:1".
     */
    public static final String[] CMD_READMODE_MDL2001 = table("CMD_READMODE_MDL2001", 2);
    /**
     * Eleven entries, covering values 0 through 10.
     */
    public static final String[] CMD_READTIME = table("CMD_READTIME", 11);
    public static final String[] CMD_FLAG = table("CMD_FLAG", 3);
    public static final String[] CMD_REDUNDANCY = table("CMD_REDUNDANCY", 9);
    public static final String[] CMD_MARGIN = table("CMD_MARGIN", 8);
    public static final String[] CMD_ANGLE = table("CMD_ANGLE", 2);
    public static final String[] CMD_ALL_READABLE = table("CMD_ALL_READABLE", 2);
    /**
     * Fifty entries, indices 0 to 49, the largest table in the class.
     */
    public static final String[] CMD_READABLE_ENABLE = table("CMD_READABLE_ENABLE", 50);
    /**
     * The fixed, minimum and maximum length tables each hold 25 entries, so each accepts indices 0
     * to 24.
     */
    public static final String[] CMD_FIXED_LENGTH = table("CMD_FIXED_LENGTH", 25);
    public static final String[] CMD_MIN_LENGTH = table("CMD_MIN_LENGTH", 25);
    public static final String[] CMD_MAX_LENGTH = table("CMD_MAX_LENGTH", 25);
    public static final String[] CMD_GS1_CONVERSION = table("CMD_GS1_CONVERSION", 2);

    /**
     * From here on every option table holds four entries, so an option field's value must lie in 0
     * to 3 to find a command.
     */
    public static final String[] CMD_UPC_A_LZ_TRANS = table("CMD_UPC_A_LZ_TRANS", 4);
    public static final String[] CMD_UPC_E_LZ_TRANS = table("CMD_UPC_E_LZ_TRANS", 4);
    public static final String[] CMD_EAN8_CD_TRANS = table("CMD_EAN8_CD_TRANS", 4);
    public static final String[] CMD_EAN13_CD_TRANS = table("CMD_EAN13_CD_TRANS", 4);
    public static final String[] CMD_CODE39_ASCII = table("CMD_CODE39_ASCII", 4);
    public static final String[] CMD_CODE39_CD_CHECK = table("CMD_CODE39_CD_CHECK", 4);
    public static final String[] CMD_CODE39_CD_TRANS = table("CMD_CODE39_CD_TRANS", 4);
    public static final String[] CMD_CODE39_STSP_TRANS = table("CMD_CODE39_STSP_TRANS", 4);
    public static final String[] CMD_CODE39_CONCATENATION = table("CMD_CODE39_CONCATENATION", 4);
    public static final String[] CMD_CODABAR_ABC_CX_CONVERSION = table("CMD_CODABAR_ABC_CX_CONVERSION", 4);
    public static final String[] CMD_CODABAR_CD_CHECK = table("CMD_CODABAR_CD_CHECK", 4);
    public static final String[] CMD_CODABAR_CD_TRANS = table("CMD_CODABAR_CD_TRANS", 4);
    public static final String[] CMD_CODABAR_STSP_TRANS = table("CMD_CODABAR_STSP_TRANS", 4);
    public static final String[] CMD_CODE25S_CD_TRANS = table("CMD_CODE25S_CD_TRANS", 4);
    public static final String[] CMD_CODE25S_CD_CHECK = table("CMD_CODE25S_CD_CHECK", 4);
    public static final String[] CMD_CODE25S_SPACE_CHECK = table("CMD_CODE25S_SPACE_CHECK", 4);
    public static final String[] CMD_CODE128_CONVERSION = table("CMD_CODE128_CONVERSION", 4);
    public static final String[] CMD_CODE128_CONCATENATION = table("CMD_CODE128_CONCATENATION", 4);
    public static final String[] CMD_IATA_CD_CHECK = table("CMD_IATA_CD_CHECK", 4);
    public static final String[] CMD_IATA_CD_TRANS = table("CMD_IATA_CD_TRANS", 4);
    public static final String[] CMD_MSI_CD_CHECK = table("CMD_MSI_CD_CHECK", 4);
    public static final String[] CMD_MSI_CD_TRANS = table("CMD_MSI_CD_TRANS", 4);
    public static final String[] CMD_UK_CD_TRANS = table("CMD_UK_CD_TRANS", 4);
    public static final String[] CMD_TELEPEN_CONVERSION_MODE = table("CMD_TELEPEN_CONVERSION_MODE", 4);
    public static final String[] CMD_CODE11_CD_CHECK = table("CMD_CODE11_CD_CHECK", 4);
    public static final String[] CMD_CODE11_CD_TRANS = table("CMD_CODE11_CD_TRANS", 4);
    public static final String[] CMD_KOREANPA_CD_TRANS = table("CMD_KOREANPA_CD_TRANS", 4);

    /**
     * Allocates a fresh array on each call, so no two tables share storage; a size of 0 gives an
     * empty array and a negative size throws NegativeArraySizeException.
     */
    private static String[] table(String name, int size) {
        String[] commands = new String[size];
        for (int i = 0; i < size; i++) {
            // Worked example: table("CMD_MARGIN", 8) yields "CMD_MARGIN:0" through "CMD_MARGIN:7".
            commands[i] = name + ":" + i;
        }
        return commands;
    }
}
