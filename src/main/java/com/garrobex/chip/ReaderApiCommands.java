package com.garrobex.chip;

/**
 * The reader's API message (frame type 255), one of the vendor's own commands: see CardCommands.
 */
class ReaderApiCommands {
    static byte[] getCommand() {
        return ApduCommands.emptyCommand();
    }
}
