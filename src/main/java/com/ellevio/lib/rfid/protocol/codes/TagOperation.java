package com.ellevio.lib.rfid.protocol.codes;

/**
 * @enum Tag Operation Code
 */
public enum TagOperation {

    Unknown         (0x00),

    /**
     * Tag Read Operation Code
     */
    Read            (0xC2),

    /**
     * Tag Write Operation Code
     */
    Write           (0xC3),

    /**
     * Tag Kill Operation Code
     */
    Kill            (0xC4),

    /**
     * Tag Lock Operation Code
     */
    Lock            (0xC5),

    /**
     * Tag Access Operation Code
     */
    Access          (0xC6),

    /**
     * Tag Block Write Operation Code
     */
    BlockWrite      (0xC7),

    /**
     * Tag Block Erase Operation Code
     */
    BlockErase      (0xC8),

    /**
     * Tag QT Operation Code
     */
    QT              (0xC9);

    private final byte code;

    /**
     * Constructor
     * @param code Operation Code
     */
    TagOperation(int code) {
        // Codes above 0x7F are kept as negative bytes, so 0xC2 is stored as -62.
        this.code = (byte)code;
    }

    /**
     * @brief Get Tag Operation Code
     * @return Operation Code
     */
    public int getCode() {
        // Widening sign-extends the byte, so Read returns -62 here, not 194.
        return (int)code;
    }

    /**
     * @brief Get Tag Operation Code
     * @param code Operation Code
     * @return Tag Operation
     */
    public static TagOperation fromCode(int code) {
        for (TagOperation e : values()) {
            if (e.getCode() == code) {
                return e;
            }
        }
        // Any code with no matching constant yields Unknown, never null.
        return Unknown;
    }
}
