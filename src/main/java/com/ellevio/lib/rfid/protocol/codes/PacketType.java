package com.ellevio.lib.rfid.protocol.codes;

/**
 * Each constant wraps one 16-bit packet type code, and no two constants share a code, so a lookup
 * by code finds at most one.
 */
public enum PacketType {

    /**
     * Unknown Packet Type
     */
    RFID_PACKET_TYPE_UNKNOWN                        ((short)0xFFFF),

    /**
     * Command Begin
     */
    RFID_PACKET_TYPE_COMMAND_BEGIN                  (0x0000),

    /**
     * Command End
     */
    RFID_PACKET_TYPE_COMMAND_END                    (0x0001),

    /**
     * Antenna Cycle Begin
     */
    RFID_PACKET_TYPE_ANTENNA_CYCLE_BEGIN            (0x0002),

    /**
     * Antenna Begin
     */
    RFID_PACKET_TYPE_ANTENNA_BEGIN                  (0x0003),

    /**
     * 18K6C Inventory Round Begin
     */
    RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN    (0x0004),

    /**
     * 18K6C Inventory
     */
    RFID_PACKET_TYPE_18K6C_INVENTORY                (0x0005),

    /**
     * 18K6C Access
     */
    RFID_PACKET_TYPE_18K6C_TAG_ACCESS               (0x0006),

    /**
     * Antenna Cycle End
     */
    RFID_PACKET_TYPE_ANTENNA_CYCLE_END              (0x0007),

    /**
     * Antenna End
     */
    RFID_PACKET_TYPE_ANTENNA_END                    (0x0008),

    /**
     * 18K6C Inventory Round End
     */
    RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_END      (0x0009),

    /**
     * Inventory Cycle Begin
     */
    RFID_PACKET_TYPE_INVENTORY_CYCLE_BEGIN          (0x000A),

    /**
     * Inventory Cycle End
     */
    RFID_PACKET_TYPE_INVENTORY_CYCLE_END            (0x000B),

    /**
     * @brief Carrier Info
     */
    RFID_PACKET_TYPE_CARRIER_INFO                   (0x000C),

    /**
     * Command Active
     */
    RFID_PACKET_TYPE_COMMAND_ACTIVE                 (0x000E),

    /**
     * 18K6C Inventory Round with Diagnostics Begin
     */
    RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN_DIAGS      (0x1004),

    /**
     * 18K6C Inventory Round with Diagnostics End
     */
    RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_END_DIAGS        (0x1005),

    /**
     * 18K6C Inventory with Diagnostics
     */
    RFID_PACKET_TYPE_18K6C_INVENTORY_DIAGS                  (0x1006),

    /**
     * Inventory Cycle END with Diagnostics
     */
    RFID_PACKET_TYPE_INVENTORY_CYCLE_END_DIAGS              (0x1008),

    /**
     * SJC Scan Results
     */
    RFID_PACKET_TYPE_SJC_SCANRESULT                         (0x1009),

    /**
     * Transmit Random Data Status
     */
    RFID_PACKET_TYPE_TX_RANDOM_DATA_STATUS                  (0x100A),

    /**
     * CSM Protsched SM Status
     */
    RFID_PACKET_TYPE_CSM_PROTSCHED_SM_STATUS                (0x100B),

    /**
     * CSM Protsched LBT Status
     */
    RFID_PACKET_TYPE_CSM_PROTSCHED_LBT_STATUS               (0x100C),

    /**
     * Noncritical Fault
     */
    RFID_PACKET_TYPE_NONCRITICAL_FAULT                      (0x2000),

    /**
     * Engineering Testing
     */
    RFID_PACKET_TYPE_ENGTESTPAT_ZZS                         (0x3000),
    RFID_PACKET_TYPE_ENGTESTPAT_FFS                         (0x3001),
    RFID_PACKET_TYPE_ENGTESTPAT_W1S                         (0x3002),
    RFID_PACKET_TYPE_ENGTESTPAT_W0S                         (0x3003),
    RFID_PACKET_TYPE_ENGTESTPAT_BND                         (0x3004),
    RFID_PACKET_TYPE_MBP_READ_REG                           (0x3005),
    RFID_PACKET_TYPE_GPIO_READ                              (0x3006),
    RFID_PACKET_TYPE_OEMCFG_READ                            (0x3007),
    RFID_PACKET_TYPE_ENG_RSSI                               (0x3008),
    RFID_PACKET_TYPE_ENG_INVSTATS                           (0x3009),
    RFID_PACKET_TYPE_ENG_BERTSTRESULT                       (0x300A),
    RFID_PACKET_TYPE_NVMEMUPDCFG                            (0x300B),
    RFID_PACKET_TYPE_LPROF_READ_REG                         (0x300C),
    RFID_PACKET_TYPE_RES6                                   (0x300D),
    RFID_PACKET_TYPE_ENG_XY                                 (0x300E),

    /**
     * Debug
     */
    RFID_PACKET_TYPE_DEBUG                                  (0x4000);

    private final short code;

    /**
     * Constructor
     * @param code Packet Type Code
     */
    PacketType(int code) {
        // Only the low 16 bits are kept. Unknown passes (short)0xFFFF, which widens to -1 and is
        // stored as -1 again.
        this.code = (short) (0xFFFF & code);
    }

    /**
     * @brief Get Packet Type Code
     * @return Packet Type Code
     */
    public short getCode() {
        // The code is signed. Unknown reads as -1, and every other listed code is below 0x8000, so
        // it reads as itself.
        return code;
    }

    /**
     * @brief Get Packet Type
     * @param code Packet Type Code
     * @return Packet Type Object
     */
    public static PacketType fromCode(int code) {
        // values() builds a new array on every call, so each lookup is a linear scan plus an
        // allocation.
        for (PacketType e : values()) {
            // The argument is narrowed the same way as the stored code, so only its low 16 bits
            // count. For example, 0x10005 matches RFID_PACKET_TYPE_18K6C_INVENTORY, and both
            // 0xFFFF and -1 match Unknown.
            if (e.getCode() == (short) (0xFFFF & code)) {
                return e;
            }
        }
        // Unlisted codes such as 0x000D or 0x1007 fall back here, to the same constant an explicit
        // 0xFFFF returns, never to null.
        return RFID_PACKET_TYPE_UNKNOWN;
    }
}
