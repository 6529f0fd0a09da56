package com.ellevio.lib.rfid.protocol.codes;

/**
 * Registers of the module's MAC that the host reads and writes (8-byte register access packets).
 */
public enum HostCommand {

    /**
     * MAC firmware version
     */
    MAC_VER                    (0x0000),

    /**
     * Antenna cycles of an inventory
     */
    HST_ANT_CYCLES             (0x0700),

    /**
     * Dwell time of the selected antenna
     */
    HST_ANT_DESC_DWELL         (0x0705),

    /**
     * RF power of the selected antenna
     */
    HST_ANT_DESC_RFPOWER       (0x0706),

    /**
     * Inventory rounds of the selected antenna
     */
    HST_ANT_DESC_INV_CNT       (0x0707),

    /**
     * Query parameters
     */
    HST_QUERY_CFG              (0x0900),

    /**
     * Inventory configuration
     */
    HST_INV_CFG                (0x0901),

    /**
     * Inventory algorithm select
     */
    HST_INV_SEL                (0x0902),

    /**
     * Inventory algorithm parameter 0
     */
    HST_INV_ALG_PARM_0         (0x0903),

    /**
     * Inventory algorithm parameter 2
     */
    HST_INV_ALG_PARM_2         (0x0905),

    /**
     * EPC match configuration
     */
    HST_INV_EPC_MATCH_CFG      (0x0911),

    /**
     * Command register: writing a CommandCode starts that command
     */
    HST_CMD                    (0xF000);

    private final short address;

    HostCommand(int address) {
        this.address = (short) address;
    }

    public short getAddress() {
        return address;
    }
}
