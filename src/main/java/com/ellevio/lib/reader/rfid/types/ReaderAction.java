package com.ellevio.lib.reader.rfid.types;

/**
 * What the RFID module is doing: the ISO 18000-6C (Gen2) command that runs, or Stop.
 */
public enum ReaderAction {
    Stop,
    Inventory6cSingle,
    Inventory6cMulti,
    ReadMemory6c,
    WriteMemory6c,
    Lock,
    Kill,
    BlockWrite,
    BlockErase
}
