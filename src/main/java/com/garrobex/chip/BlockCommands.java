package com.garrobex.chip;

/**
 * NFC Forum Type 2 Tag (NTAG) commands, sent to the card through the reader.
 */
class BlockCommands {
    /**
     * READ: four pages (16 bytes) from the given page.
     */
    static byte[] readBlock(int page) {
        return new byte[] {0x30, (byte) page};
    }
}
