/*
 * Maps DESFire status codes to readable messages. messageFor switches on the code, and each case
 * picks an entry of ERROR_MESSAGE_DESFIRE by a fixed index. The array order must follow the case
 * order, so inserting or removing a message shifts every later mapping. Codes without a case give
 * an empty string.
 */
package com.garrobex.reader.ck51;

public class DesfireErrorMessages
{

	/**
	 * Holds 22 entries, one for each case in messageFor: entry 0 belongs to status 0x00 and entry
	 * 21 to 0xF1. Each entry's position is its link to the status code.
	 */
	public static final String[] ERROR_MESSAGE_DESFIRE = { "Successful operation", "No changes done to backup files, CommitTransaction / AbortTransaction not necessary",
			"Insufficient NV-Memory to complete command", "Command code not supported ", "CRC or MAC does not matchdata Padding bytes not valid",
			"Invalid key number specified", "Length of command string invalid", "Current configuration / status does not allow the requested command",
			"Value of the parameter(s) invalid", "Requested AID not present on PICC", "Unrecoverable error within application, application will be disabled",
			"Current authentication status does not allow the requested command", "Additional data frame is expected to be sent",
			"Attempt to read/write data from/to beyond the files\u2019/record\u2019s limits Attempt to exceed the limits of value file",
			"Unrecoverable error within PICC, PICC will be disabled", "Previous Command was not fully completed Not all Frames were requested or provided by the PCD",
			"PICC was disabled by an unrecoverable error", "Number of Applications limited to 28, no additional CreatApplication possible",
			"Creation of file/application failed because file/application with same number already exists",
			"Could not complete NV-write operation due to loss of power, internal backup/rollback mechanism active", "Specified file number does not exist",
			"Unrecoverable error within file, file will be disabled", };

	/**
	 * Returns the message for a DESFire status code, or an empty string for an unknown code.
	 *
	 * @param code
	 * @return
	 */
	public static final String messageFor(final int code)
	{

		// Default for unmatched codes. The method therefore never returns null, only an empty
		// string.
		String res = "";

		// Callers must pass the status unsigned, in 0..255. A signed byte such as (byte) 0xAE
		// widens to -82, matches no case and returns the empty default.
		switch (code)
		{
		// 0x00 and 0xAF also have messages, so a non-empty result does not by itself mean the
		// operation failed.
		case 0x00:
			res = ERROR_MESSAGE_DESFIRE[0];
			break;
		case 0x0C:
			res = ERROR_MESSAGE_DESFIRE[1];
			break;
		case 0x0E:
			res = ERROR_MESSAGE_DESFIRE[2];
			break;
		case 0x1C:
			res = ERROR_MESSAGE_DESFIRE[3];
			break;
		case 0x1E:
			res = ERROR_MESSAGE_DESFIRE[4];
			break;
		case 0x40:
			res = ERROR_MESSAGE_DESFIRE[5];
			break;
		case 0x7E:
			res = ERROR_MESSAGE_DESFIRE[6];
			break;
		case 0x9D:
			res = ERROR_MESSAGE_DESFIRE[7];
			break;
		case 0x9E:
			res = ERROR_MESSAGE_DESFIRE[8];
			break;
		case 0xA0:
			res = ERROR_MESSAGE_DESFIRE[9];
			break;
		case 0xA1:
			res = ERROR_MESSAGE_DESFIRE[10];
			break;
		case 0xAE:
			res = ERROR_MESSAGE_DESFIRE[11];
			break;
		case 0xAF:
			res = ERROR_MESSAGE_DESFIRE[12];
			break;
		case 0xBE:
			res = ERROR_MESSAGE_DESFIRE[13];
			break;
		case 0xC1:
			res = ERROR_MESSAGE_DESFIRE[14];
			break;
		case 0xCA:
			res = ERROR_MESSAGE_DESFIRE[15];
			break;
		case 0xCD:
			res = ERROR_MESSAGE_DESFIRE[16];
			break;
		case 0xCE:
			res = ERROR_MESSAGE_DESFIRE[17];
			break;
		case 0xDE:
			res = ERROR_MESSAGE_DESFIRE[18];
			break;
		case 0xEE:
			res = ERROR_MESSAGE_DESFIRE[19];
			break;
		case 0xF0:
			res = ERROR_MESSAGE_DESFIRE[20];
			break;
		case 0xF1:
			res = ERROR_MESSAGE_DESFIRE[21];
			break;

		}

		return res;
	}

}
