/*
 * Decides whether the text received so far holds a complete response and extracts its data.
 * parseResponse splits the text at CRLF, may discount an echoed first line, and finds the first
 * seven-character line starting with "R". parseHeader then stores that line's code digit and
 * declared length in fields that parseResponse reads next. Until the counted data length matches
 * the declared one it returns null; after that it returns the joined data lines and the code's
 * text from getResponseCodeText.
 */
package com.garrobex.blelib.truconnect;

import com.garrobex.blelib.LIBHandler;

public class TruconnectParser {
	public final static String ERROR_DATA = "RECEIVED_ERROR";
	public final static int CODE_SUCCESS = 0;
	public final static int CODE_FAIL = 1;
	public final static int CODE_PARSE_ERROR = 2;
	public final static int CODE_UNKNOWN_CMD = 3;
	public final static int CODE_TOO_FEW_ARGS = 4;
	public final static int CODE_TOO_MANY_ARGS = 5;
	public final static int CODE_UNKNOWN_VAR = 6;
	public final static int CODE_INVALID_ARG = 7;
	/**
	 * Indexed by the CODE_ constants, so entry order must match their values 0 to 7.
	 */
	public final static String[] CODE_STRING = new String[] { "Success",
			"Truconnect. Command failed", "Truconnect. Parse error",
			"Truconnect. Unknown command", "Truconnect. Too few args",
			"Truconnect. Too many args",
			"Truconnect. Unknown variable or option",
			"Truconnect. Invalid argument" };

	/**
	 * Both are written by parseHeader and stay -1 until a header has been parsed.
	 */
	private int m_iResponseCode = -1;
	private int m_iResponseDataLength = -1;

	/**
	 * Public, and cleared here only when a header declares fewer than two data characters.
	 */
	public String m_strTotalBuffer = "";

	//***************************************************************************************************
	public String[] parseResponse(int plCommandType, String strData) {

		String sql = "";
		String strClearData = "";
		int liFindHeaderPos = 0;
		boolean plEcho = true;

		LIBHandler.gLogger.putt("TrueConnectHandler.parseData: L=%d\n",
				strData.length());
		String[] straPackets = strData.split("\r\n");

		int liEchoLineNumber = 1;

		// Text with no CRLF, or only one line once split drops trailing empty strings, returns
		// null just as an incomplete response does.
		if (null == straPackets || straPackets.length <= 1) {
			return null;
		}

		// command types 2 and 3 are set commands whose first line may be an echo
		if (2 == plCommandType || 3 == plCommandType) {
			// For other command types liEchoLineNumber stays 1, so the first line's length is
			// always subtracted below.
			plEcho = isThereEcho(plCommandType, straPackets[0]);
			//count the first packet only when it is an ECHO
			liEchoLineNumber = plEcho ? 1 : 0;
		}

		// find header and check next length - if NOT exists just wait next received data

		liFindHeaderPos = findPacketHeaderPosition(straPackets);

		if (straPackets.length > 1 && liFindHeaderPos > -1) {
			parseHeader(straPackets[liFindHeaderPos].replace("\r\n", ""));

			if (m_iResponseDataLength >= 2) {
				// Counts data as the whole text minus the header line and, when counted, the first
				// line, each with its 2-character CRLF. For example, a 28-character text with a
				// 12-character echo and a 7-character header leaves 28 - 9 - 14 = 5.
				int iRespLActual = strData.length()
						- (straPackets[liFindHeaderPos].length() + 2 + (straPackets[0]
								.length() + 2) * liEchoLineNumber);

				liFindHeaderPos = liFindHeaderPos >= 0 ? liFindHeaderPos : 0;
				// The enclosing check already makes the index non-negative, so after the increment
				// the loop starts at the line after the header. Lines starting with ">" are left
				// out of the data and their length out of the count.
				liFindHeaderPos++;

				//create clear data from array
				for (int lAr = liFindHeaderPos; lAr < straPackets.length; lAr += 1) {
					//condition drop ">" (IS LINE IN COMMAND)
					if (!straPackets[lAr].startsWith(">"))
						strClearData += straPackets[lAr];
					else
						iRespLActual -= straPackets[lAr].length();
				}
				//as well as multiline answers to not count in responce length in app because is not "received data"
				int dLineDiffActual2 = 0;
				// Each line beyond four adds 2 for a CRLF. Six lines give 4, which allows a second
				// acceptable count.
				if (straPackets.length > 4)
					dLineDiffActual2 = (straPackets.length - 4) * 2;

				LIBHandler.gLogger
						.putt("TrueConnectHandler.parseResponse: iRespL=%d ActualL=%d [Actual2=%d] straPackets.length=%d\n",
								m_iResponseDataLength, iRespLActual,
								dLineDiffActual2, straPackets.length);

				if (iRespLActual == m_iResponseDataLength
						|| iRespLActual + dLineDiffActual2 == m_iResponseDataLength) {
					LIBHandler.gLogger.putt("all data received\n");
				} else {
					return null;
				}

				LIBHandler.gLogger.putt(
						"TrueConnectHandler.parseData: %s\n", strData);
				// The code text is returned even for failure codes, so callers must read the
				// second element to tell success from failure.
				sql = getResponseCodeText(m_iResponseCode);
				LIBHandler.gLogger.putt("response code: %d (%s)\n",
						m_iResponseCode, sql);
				strClearData = strClearData.replace("\r\n", "");
				String[] resArr = { strClearData, sql };
				return resArr;

			} // if (m_iResponseDataLength >= 2)
			else {
				m_strTotalBuffer = "";
			}
		}
		return null;
	};

	//************************************************************************************
	boolean isThereEcho(int plCommandType, String sFirstLine) {
		boolean blReturn = true;
		String strFunCaptioncontains = "TrueConnectHandler.isThereEcho: %B\n";

		switch (plCommandType) {
		case 2:
			// Lines from split carry no CR, so the command text is compared without its trailing
			// \r.
			blReturn = sFirstLine.contains("set sy c h 1\r".replace("\r", ""));
			break;

		case 3:
			blReturn = sFirstLine.contains("set sy c e 1\r".replace("\r", ""));
			break;
		default:
			blReturn = false;
			break;
		}
		LIBHandler.gLogger.putt(strFunCaptioncontains, blReturn);
		return blReturn;
	}

	/**
	 * Returns the index of the first header-shaped line, or -1 when none matches.
	 */
	int findPacketHeaderPosition(String[] straPackets) {
		int liReturn = 0;
		boolean blFound = false;
		for (int laPackets_i = 0; laPackets_i < straPackets.length; laPackets_i += 1) {
			if (isPacketHeader(straPackets[laPackets_i])) {
				liReturn = laPackets_i;
				blFound = true;
				break;
			}
		}
		liReturn = (blFound) ? liReturn : -1;
		LIBHandler.gLogger.putt(
				"TrueConnectHandler.findPacketHeaderPosition: %d\n", liReturn);
		return liReturn;
	}

	private boolean isPacketHeader(String packetStr) {
		LIBHandler.gLogger.putt("isPacketHeader: %s (length=%d)\n", packetStr,
				packetStr.length());
		boolean flag = false;
		// Only the length and the leading R are checked, so the six other characters may be
		// anything here.
		if (packetStr != null && packetStr.length() == 7
				&& packetStr.startsWith("R")) {
			flag = true;
		}
		LIBHandler.gLogger.putt("isPacketHeader:%s [l=%d] Result=%s\n",
				packetStr, packetStr.length(), flag ? "true" : "false");
		return flag;
	}

	private boolean parseHeader(String packetStr) {
		LIBHandler.gLogger.putt("parseHeader: %s\n", packetStr);
		// A header such as "R000012" gives code 0 from character 1 and length 12 from the five
		// digits after it. A non-digit there makes Integer.valueOf throw NumberFormatException out
		// of parseResponse.
		m_iResponseCode = Integer.valueOf(packetStr.charAt(1) + "");
		m_iResponseDataLength = Integer.valueOf(packetStr.substring(2));
		LIBHandler.gLogger.putt(
				"detected code: %d, response data length: %d\n", m_iResponseCode,
				m_iResponseDataLength);
		return false;
	}

	private boolean processResponseCode(int code, String macAddress) {
		boolean flag = true;
		String codeName = getResponseCodeText(code);
		LIBHandler.gLogger.putt("response code: %d (%s)\n", code, codeName);

		// Returns true only for CODE_SUCCESS. CODE_INVALID_ARG and unknown codes fall to default
		// and give false.
		switch (code) {
		case CODE_SUCCESS:
			break;
		case CODE_FAIL:
			flag = false;
			break;
		case CODE_PARSE_ERROR:
			flag = false;
			break;
		case CODE_UNKNOWN_CMD:
			flag = false;
			break;
		case CODE_TOO_FEW_ARGS:
			flag = false;
			break;
		case CODE_TOO_MANY_ARGS:
			flag = false;
			break;
		case CODE_UNKNOWN_VAR:
			flag = false;
			break;
		default:
			flag = false;
			break;
		}
		return flag;
	}

	//*******************************************************************************************************
	public static String getResponseCodeText(int code) {
		String sql = "";
		// ArrayIndexOutOfBoundsException is an IndexOutOfBoundsException, so a negative or
		// too-large code such as the initial -1 gives "Unknown response code: -1".
		try {
			sql = CODE_STRING[code];
		} catch (IndexOutOfBoundsException exception) {
			sql = "Unknown response code: " + code;
		}

		return sql;
	}
}
