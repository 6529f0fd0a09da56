package com.ellevio.lib.reader.rfid.types;

/**
 * Result of a reader call or of a tag access.
 */
public enum ReaderError {
    NoError,
    InvalidInstance,
    Busy,
    InvalidResponse,
    // tag access results
    MemoryOverrun,
    MemoryLocked,
    InsufficientPower,
    NonSpecificError,
    HandleMismatch,
    CRCError,
    NoTagReply,
    InvalidPassword,
    ZeroKillPassword,
    TagLost,
    CommandFormatError,
    ReadCountInvalid,
    OutOfRetries,
    OperationFailed
}
