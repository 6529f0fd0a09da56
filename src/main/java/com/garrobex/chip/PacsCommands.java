package com.garrobex.chip;

/**
 * Reading the PACS (access control data) of an LF card, a vendor command: see CardCommands.
 */
class PacsCommands {
    static byte[] getPacsForLf() {
        return ApduCommands.emptyCommand();
    }
}
