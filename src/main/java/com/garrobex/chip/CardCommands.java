/*
 * Supplies the command bytes for the RS4 reader's own settings: a few standalone commands, plus an
 * enable, disable and read trio for each option. Each method takes nothing and returns
 * ApduCommands.emptyCommand(). No method hands emptyCommand anything of its own, so which command
 * is meant rests on which method the caller chose.
 */
package com.garrobex.chip;

/**
 * The RS4 reader's own configuration commands (ATR, reset, credential types, polling, beep).
 * They belong to the reader vendor's command set, which no public standard gives and the code does
 * not hold: each is sent as an empty APDU, its frame naming the command.
 */
class CardCommands {
    /**
     * getAtrCommand, apiCommand, deviceResetCommand and applyChangesCommand take no option, and
     * they return the same call as all the rest.
     */
    static byte[] getAtrCommand() { return ApduCommands.emptyCommand(); }
    static byte[] apiCommand() { return ApduCommands.emptyCommand(); }
    static byte[] deviceResetCommand() { return ApduCommands.emptyCommand(); }
    static byte[] applyChangesCommand() { return ApduCommands.emptyCommand(); }
    /**
     * From here on, the methods come in threes per credential type (Mifare, Felica, Type A, Type
     * B, ISO 15693, EMV): enable, disable, then the read...Enabled method.
     */
    static byte[] enableMifare() { return ApduCommands.emptyCommand(); }
    static byte[] disableMifare() { return ApduCommands.emptyCommand(); }
    static byte[] readMifareEnabled() { return ApduCommands.emptyCommand(); }
    static byte[] enableFelica() { return ApduCommands.emptyCommand(); }
    static byte[] disableFelica() { return ApduCommands.emptyCommand(); }
    static byte[] readFelicaEnabled() { return ApduCommands.emptyCommand(); }
    static byte[] enableTypeA() { return ApduCommands.emptyCommand(); }
    static byte[] disableTypeA() { return ApduCommands.emptyCommand(); }
    static byte[] readTypeAEnabled() { return ApduCommands.emptyCommand(); }
    static byte[] enableTypeB() { return ApduCommands.emptyCommand(); }
    static byte[] disableTypeB() { return ApduCommands.emptyCommand(); }
    static byte[] readTypeBEnabled() { return ApduCommands.emptyCommand(); }
    static byte[] enableIso15693() { return ApduCommands.emptyCommand(); }
    static byte[] disableIso15693() { return ApduCommands.emptyCommand(); }
    static byte[] readIso15693Enabled() { return ApduCommands.emptyCommand(); }
    static byte[] enableEmv() { return ApduCommands.emptyCommand(); }
    static byte[] disableEmv() { return ApduCommands.emptyCommand(); }
    static byte[] readEmvEnabled() { return ApduCommands.emptyCommand(); }
    /**
     * Polling, auto detect and beep follow the same enable, disable, read pattern as the
     * credential types.
     */
    static byte[] enablePolling() { return ApduCommands.emptyCommand(); }
    static byte[] disablePolling() { return ApduCommands.emptyCommand(); }
    static byte[] readPollingEnabled() { return ApduCommands.emptyCommand(); }
    static byte[] enableAutoDetect() { return ApduCommands.emptyCommand(); }
    static byte[] disableAutoDetect() { return ApduCommands.emptyCommand(); }
    static byte[] readAutoDetectEnabled() { return ApduCommands.emptyCommand(); }
    static byte[] enableBeep() { return ApduCommands.emptyCommand(); }
    static byte[] disableBeep() { return ApduCommands.emptyCommand(); }
    static byte[] readBeepEnabled() { return ApduCommands.emptyCommand(); }
}
