package com.garrobex.blelib;

/**
 * Commands queued to BLEService. The ordinal travels in a Bundle ("cmd_type"), so the order is fixed.
 */
public enum BLEcmdType {
	CONNECT,
	DISCONNECT,
	NOTIFY,
	READ,
	WRITE_STRING,
	WRITE_BYTES
}
