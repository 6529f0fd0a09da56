package com.ellevio.lib.rfid.protocol.codes;

/**
 * Codes run without gaps from 0x00 to 0x2D, reserved slots included, so each value in that range
 * belongs to exactly one constant.
 */
public enum CommandCode {

    /**
     * Invalid Command
     */
    CMD_NONE                   (0x00),

    /**
     * NV Memory Update
     */
    CMD_NV_MEM_UPDATE          (0x01),

    /**
     * Write OEM Area
     */
    CMD_WROEM                  (0x02),

    /**
     * Read OEM Area
     */
    CMD_RDOEM                  (0x03),

    /**
     * Engineering Tests
     */
    CMD_ENGTEST                (0x04),

    /**
     * MBP Read Register
     */
    CMD_MBPRDREG               (0x05),

    /**
     * MBP Write Register
     */
    CMD_MBPWRREG               (0x06),

    /**
     * RESERVED
     */
    CMD_RESERVED_07            (0x07),
    CMD_RESERVED_08            (0x08),
    CMD_RESERVED_09            (0x09),
    CMD_RESERVED_0A            (0x0A),
    CMD_RESERVED_0B            (0x0B),

    /**
     * Read GPIO
     */
    CMD_RDGPIO                 (0x0C),

    /**
     * Write GPIO
     */
    CMD_WRGPIO                 (0x0D),

    /**
     * Configure GPIO
     */
    CMD_CFGGPIO                (0x0E),

    /**
     * 18k6c Inventory
     */
    CMD_18K6CINV               (0x0F),

    /**
     * 18K6C Tag Read Access
     */
    CMD_18K6CREAD              (0x10),

    /**
     * 18K6C Tag Write Access
     */
    CMD_18K6CWRITE             (0x11),

    /**
     * 18k6c Tag Lock Access
     */
    CMD_18K6CLOCK              (0x12),

    /**
     * 18k6c Tag Kill Access
     */
    CMD_18K6CKILL              (0x13),

    /**
     * Set the Power Management Configuration
     */
    CMD_SETPWRMGMTCFG          (0x14),

    /**
     * Clear Errors
     */
    CMD_CLRERR                 (0x15),

    /**
     * RESERVED
     */
    CMD_RESERVED_16            (0x16),

    /**
     * Carrier Wave ON
     */
    CMD_CWON                   (0x17),

    /**
     * Carrier Wave OFF
     */
    CMD_CWOFF                  (0x18),

    /**
     * Update Link Profile
     */
    CMD_UPDATELINKPROFILE      (0x19),

    /**
     * RESERVED
     */
    CMD_RESERVED_1A            (0x1A),

    /**
     * Calibrate Gross Gain
     */
    CMD_CALIBRATE_GG           (0x1B),

    /**
     * Link Profile Transceiver Read Register
     */
    CMD_LPROF_RDXCVRREG        (0x1C),

    /**
     * Link Profile Transceiver Write Register
     */
    CMD_LPROF_WRXCVRREG        (0x1D),

    /**
     * 18K6C Tag Block Erase Access
     */
    CMD_18K6CBLOCKERASE        (0x1E),

    /**
     * 18K6C Tag Block Write Access
     */
    CMD_18K6CBLOCKWRITE        (0x1F),

    /**
     * Populate the Spur Workaround Table
     */
    CMD_POP_SPURWATABLE        (0x20),

    /**
     * Update Sensor Coefficients
     */
    CMD_UPDATESENSORCOEFF      (0x21),

    /**
     * Transmit Random Data
     */
    CMD_TX_RANDOM_DATA         (0x22),

    /**
     * 18K6C Tag QT Access
     */
    CMD_18K6CQT                (0x23),

    /**
     * Calibrate DC Offset
     */
    CMD_CALIBRATE_DC_OFFSET    (0x24),

    /**
     * Read String from OEM Structure
     */
    CMD_OEM_STRING_READ        (0x25),

    /**
     * Write String to OEM Structure
     */
    CMD_OEM_STRING_WRITE       (0x26),

    /**
     * Set Frequency
     */
    CMD_SET_FREQUENCY          (0x27),

    /**
     * Flush OEM Data
     */
    CMD_FLUSH_OEM              (0x28),

    /**
     * Key Generation
     */
    CMD_KEY_GEN                (0x29),

    /**
     * Format OEM Data
     */
    CMD_FORMAT_OEM             (0x2A),

    /**
     * Calibrate LBT RSSI
     */
    CMD_CALIBRATE_LBT_RSSI     (0x2B),

    /**
     * Calibrate PA Bias
     */
    CMD_CALIBRATE_PA_BIAS      (0x2C),

    /**
     * Inject Random TX
     */
    CMD_INJECT_RANDOM_TX       (0x2D);

    // Byte Code
    private final byte code;

    /**
     * Constructor
     * @param code Command Code
     */
    CommandCode(int code) {
        // No code exceeds 0x2D, so the byte cast never yields a negative value.
        this.code = (byte)code;
    }

    /**
     * @brief Get Command Code
     * @return Command Code
     */
    public byte getCode() {
        return code;
    }

    /**
     * @brief Get Command Code
     * @param code Command Code
     * @return Command Code Object
     */
    public static CommandCode fromCode(int code) {
        for (CommandCode e : values()) {
            // Only the argument's low 8 bits count. For example, 0x110 matches CMD_18K6CREAD,
            // while any low byte from 0x2E to 0xFF matches nothing.
            if (e.getCode() == (byte)code) {
                return e;
            }
        }
        // CMD_NONE is both the fallback and the constant for 0x00, so the result cannot tell a
        // zero input from an unmatched one. Reserved codes such as 0x07 resolve to their own
        // constants, not to CMD_NONE.
        return CMD_NONE;
    }
}
