/*
 * Builds carriage-return-terminated "set sy c" commands that end in 1 when the flag is true and 0
 * otherwise; TruconnectParser.isThereEcho looks for the enabled header (h) and echo (e) forms.
 */
package com.garrobex.blelib.truconnect;

public class TruCommands {
	TruCommands() {}

	public static String PromptStr(boolean plConfigOption) {
		if (true == plConfigOption)
			return "set sy c p 1\r";
		else
			return "set sy c p 0\r";
	}

	public static String EchoStr(boolean plConfigOption) {
		if (true == plConfigOption)
			return "set sy c e 1\r";
		else
			return "set sy c e 0\r";
	}

	public static String ResponseHeaderStr(boolean plConfigOption) {
		if (true == plConfigOption)
			return "set sy c h 1\r";
		else
			return "set sy c h 0\r";
	}

}
