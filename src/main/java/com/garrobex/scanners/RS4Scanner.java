/*
 * Connects a scanner transport to a Sio51x7Chip. Incoming bytes go to the chip's process method,
 * whose output replaces the buffer contents. Outgoing bytes come from the chip by command number.
 * The chip reports back through the ChipListener callbacks: card arrival and removal, discovery,
 * CSN and PACS values, config reads and job completions. messageCardDiscovered picks the next chip
 * operation from pending writes, the lock flag and the posting settings. jobDone turns each job's
 * result code into toasts, dialogs, posted data and handler messages. A setup timer started by
 * startConfig and stopped when job 101 completes turns a stalled setup into a disconnect.
 */
package com.garrobex.scanners;

import android.content.Context;
import android.util.Log;

import com.garrobex.chip.BasicTag;
import com.garrobex.chip.ChipListener;
import com.garrobex.chip.Sio51x7Chip;
import com.garrobex.contactless.RS4ContactlessConfig;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The chip is built with this object as its listener, so every chip callback below runs here and
 * can read the same pending-write and latest-value fields.
 */
public class RS4Scanner extends RfidScanner implements ChipListener {
	private static final String MARKER_CSN = "iClass CSN:";
	/**
	 * Set by newCSN and read later in jobDone. Job 108 posts it, possibly after replacing it with
	 * its decimal form, and jobs 102/103 use it as a prefix to user data.
	 */
	private String m_strLatestCSN;
	/**
	 * Set by parsePACSData and set to null when parsing yields nothing. Jobs 109 and 106 post it
	 * only when it is non-null.
	 */
	private String m_strLatestPACS;
	private Sio51x7Chip m_chip;
	/**
	 * Pending NDEF bytes queued by writeNDEFMessage. They are written and set back to null at the
	 * next card discovery, but only when no user-data string is also pending.
	 */
	private byte[] m_byteNDEFMessageToWriteOnTag;
	/**
	 * Shared by both pending writes, so whichever of writeUserData or writeNDEFMessage is called
	 * last decides the start position.
	 */
	private int m_iWriteAddr;
	/**
	 * An empty string means no user-data write is pending. Discovery tests its length, so it must
	 * never be null once the constructor has run.
	 */
	private String m_strUserDataToWriteOnTag;
	boolean m_bDoChipReset = false;
	/**
	 * Set by lockTag and cleared in messageCardRemoved. While it is set, discovery sends only the
	 * transfer command and skips every read and write.
	 */
	boolean isDoTagLock = false;
	private static final boolean D = true;
	String TAG = "RS4";
	/**
	 * Lookup table used by bytesToHex, indexed by a 4-bit nibble value from 0 to 15.
	 */
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	Context mContext;
	/**
	 * Holds the last bytes passed through this class's sendData, so noResponse can show them in
	 * hex.
	 */
	byte[] lastSentCmd;

	/**
	 * Indicates that the universal tag is of the type Bit String.
	 */
	public static final byte UNIVERSAL_BIT_STRING_TAG = (byte) 0x03;

	// Constructor
	public RS4Scanner(String name, String address, ScannerCallbacks callbacks, int cmd_timeout_ms, Context context) {
		// cmd_timeout_ms is passed on to the base class. The type, action and start-byte fields
		// below are then set for the base class to use.
		super(name, address, callbacks, cmd_timeout_ms);
		ScannerHandler.gLogger.putt("idChamp RS4-LE scanner object created\n");
		mContext = context;
		m_iScannerType = 23;
		m_iActionByte = 10;
		m_iStartByte = 0x00;
		// The chip must exist before setLogger and before any callback or command, because every
		// later method dereferences m_chip.
		m_chip = new Sio51x7Chip(this);
		m_chip.setLogger(ScannerHandler.gLogger);
		ScannerHandler.gLogger.putt("idChamp RS4-LE scanner object created END\n");

		// Initialises the user-data field to the empty string, so the length() calls in
		// messageCardDiscovered work before any write is queued.
		m_strUserDataToWriteOnTag = "";
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer byteArrayBuffer) {
		ScannerHandler.gLogger.putt("RS4Scanner.parsePacket\n");

		stopResponseTimer();
		byte[] data = m_chip.process(byteArrayBuffer.toByteArray());
		if (data != null) {
			byteArrayBuffer.clear();
			byteArrayBuffer.append(data, 0, data.length);
		}

		return false;
	}

	@Override
	public void startConfig() {
		// The base setup runs first. A fresh 3000 ms setup timer then replaces any earlier one,
		// and the retry count is set before the chip starts its tag read. If job 101 has not
		// reached jobDone by the deadline, configNotFinished disconnects.
		super.startConfig();
		ScannerHandler.gLogger.putt("RS4Scanner.startConfig\n");
		stopRS4ConfigTimer();
		startRS4ConfigTimer(3000);
		m_iCmdRetry = 3;
		m_chip.startTagRead();
	}

	@Override
	protected void sendCommand(int cmd) {
		ScannerHandler.gLogger.putt("RS4Scanner.sendCommand: %d\n", cmd);

		// The base class handles the command number first. The chip then supplies the bytes for
		// that command.
		super.sendCommand(cmd);

		byte[] data = m_chip.getCommandData(cmd);
		// Calls the base sendData directly, so this class's override is skipped: lastSentCmd is
		// not updated and its response timer is not armed here.
		super.sendData(data);

		stopResponseTimer();
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer byteArrayBuffer) {
		ScannerHandler.gLogger.putt("RS4Scanner.processCommandResponse\n");
		// The base class gets the first chance at the bytes. Only when it reports them unprocessed
		// does the chip consume them.
		boolean bDataProcessed = super.processCommandResponse(byteArrayBuffer);

		if (!bDataProcessed) {
			byte[] data = m_chip.process(byteArrayBuffer.toByteArray());
			// Unlike parsePacket, the buffer is cleared even when the chip returns null, and this
			// branch always reports the data as processed.
			byteArrayBuffer.clear();
			if (data != null) {
				byteArrayBuffer.append(data, 0, data.length);
			}
			bDataProcessed = true;
		}

		return bDataProcessed;
	}

	/**
	 * Only queues the write; csn is not used. The data goes to the tag at the next
	 * messageCardDiscovered. userData must be non-null because the log call reads its length.
	 */
	public void writeUserData(String csn, String userData, int from_position) {
		ScannerHandler.gLogger.putt("writeUserData: %s (%d)\n", userData, userData.length());

		m_strUserDataToWriteOnTag = userData;
		m_iWriteAddr = from_position;
	}

	@Override
	public void writeNDEFMessage(String csn, byte[] ndefMessage, int from_position) {
		ScannerHandler.gLogger.putt("writeNDEFMessage: %s (%d)\n", Arrays.toString(ndefMessage), ndefMessage.length);

		// The message is copied, so changes the caller later makes to its array do not reach the
		// queued write. ndefMessage must be non-null.
		m_byteNDEFMessageToWriteOnTag = (byte[]) ndefMessage.clone();
		m_iWriteAddr = from_position;
	}

	@Override
	public void sendData(byte[] data) {
		// The response timer is armed before the bytes go out; parsePacket stops it when a reply
		// is parsed.
		lastSentCmd = data;
		startResponseTimer(3000, 1000000);
		super.sendData(data);
	}

	@Override
	protected void noResponse(){
		// While a setup timer task is pending, a missing reply does nothing here; the setup
		// timeout reports the failure instead.
		if(taskRS4ConfigTimeout == null){
			if (lastSentCmd != null) {
				// The last command is shown in hex when one was recorded. Both branches then
				// disconnect and send the log.
				String strMessage = "No response from RS4 on cmd:\n[" + bytesToHex(lastSentCmd)+"]\n" +
						"Insure the RS4 has sufficient charge if battery powered.\nPower the RS4 off and on, and try to connect again.";
				showConformationDialog(strMessage);
			} else {
				String strMessage = "No response from RS4 on cmd\n\n" +
						"Insure the RS4 has sufficient charge if battery powered.\nPower the RS4 off and on, and try to connect again.";
				showConformationDialog(strMessage);
			}
			sendDisconnectFromDeviceMessage();
			sendLog();
		}
	}

	/**
	 * Produces two uppercase hex characters per byte, high nibble first. For example, {0x1F,
	 * (byte) 0xA0} becomes "1FA0".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF turns a negative byte into 0..255. For example, (byte) 0xA0 is -96
			// but v = 160, giving indices 10 ('A') and 0 ('0').
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	@Override
	public void jobDone(int job, int result) {

		ScannerHandler.gLogger.putt("RS4Scanner.jobDone: %d=%d\n", job, result);

		// read the status word
		final int iTagStatus = m_chip.getStatusWord();

		// Handle scanner setup response
		if (job == 101) {
			// Completing setup stops the setup timer whatever the result, so configNotFinished
			// cannot fire after this and noResponse handles later missing replies again.
			finishMode();
			stopRS4ConfigTimer();
			if (result == 0) {
				Log.d(TAG, "RS4Scanner scanner setup failed");
				ScannerHandler.gLogger.putt("Task scanner setup done with result: %02X\n", iTagStatus);
				final String info = Sio51x7Chip.handleTagInfo(iTagStatus);
				showToastInStack(info);
			} else if (result == 1) {
				Log.d(TAG, "RS4Scanner Scanner setup done");
				showToastInStack("Scanner setup done");
			} else
				showToastInStack("RS4 scanner setup. Unknown result code: " + result);
		}

		// Job 108 hides the progress bar first. On result 1 it picks the next step: NDEF-only
		// format reads NDEF via the version command, user-data posting reads user data, and
		// otherwise the stored CSN is posted.
		if (job == 108) {
			// Hide the progress bar
			showProgress(false, null);

			if (result == 1) {
				if (m_strUserDataPostingFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) {
					showProgress(true, "Reading NDEF Data...");
					ScannerHandler.gLogger.putt("RS4Scanner.try to read only NDEF data %d\n");
					m_chip.sendGetVersionCommand();
				} else if (m_bUserDataPost) {
					showProgress(true, "Reading user data...");
					ScannerHandler.gLogger.putt("RS4Scanner.try to read UD size %d\n", m_iUserDataSize);
					m_chip.readUserData(m_iUserDataSize);
				} else {
					if ((result == 1)) {
						// Formats containing entry 6 or 7 post the CSN as the decimal value of its
						// last 14 hex characters. If that conversion comes back empty, the raw CSN
						// is posted after a toast.
						if (scan_params.RS4PACSCredentialFormat.contains(Constants.RS4_PACS_CREDETIAL_FORMAT[6])
								|| scan_params.RS4PACSCredentialFormat.contains(Constants.RS4_PACS_CREDETIAL_FORMAT[7])) {
							ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData HID iClass CSN\n");
							String hiDiClassCSN = parseHIDiClassCSN(m_strLatestCSN);
							if (hiDiClassCSN == null || hiDiClassCSN.length() == 0) {
								showToastInStack("Can't parse HID iClass CSN format");
								ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData Can't parse HID iClass CSN format\n");
							} else {
								m_strLatestCSN = hiDiClassCSN;
								ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData HID iClass CSN corporate %s\n", m_strLatestCSN);
							}

							ScannerHandler.gLogger.putt("RS4Scanner.HID iClass CSN: %s\n", m_strLatestCSN);
							postData(m_strLatestCSN);
						} else {
							ScannerHandler.gLogger.putt("RS3Scanner.newCSN: %s\n", formatEPC_TID_CSNData(m_strLatestCSN, m_strEpcPostingFormat, scan_params.byteOrderPost));
							// All other formats post the CSN shaped by the EPC posting format and
							// the configured byte order.
							postData(formatEPC_TID_CSNData(m_strLatestCSN, m_strEpcPostingFormat, scan_params.byteOrderPost));
						}
					}


				}
			}
			else if (result == 0){
				showToastInStack("Get card ID is failed");
				ScannerHandler.gLogger.putt("RS4Scanner.JOB_READ_TAG_ID card ID is failedn");
			} else if (result == 3) {
				showToastInStack("Get card ID is failed. Card was removed");
				ScannerHandler.gLogger.putt("RS4Scanner.JOB_READ_TAG_ID card ID is failed Card was removed");
			}
			else
				showToastInStack("RS4 read tag ID. Unknown result code: " + result);
		}

		// Every outcome of job 131 except result 6 sends message 130; the second argument is 1
		// only for success.
		if (job == 131) {
			// Hide the progress bar
			showProgress(false, null);

			if (result == 0) {
				ScannerHandler.gLogger.putt("Task JOB_WRITE_NDEF_DATA_WITH_READ_CHECK failed\n");
				showToastInStack("Write NDEF data with read check failed");
				SendMessage(130, 0, null);
			} else if (result == -13) {
				showToastInStack("Can't write data on Tag. Tag is locked");
				SendMessage(130, 0, null);
			} else if (result == 4) {
				showToastInStack("Can't write data on Tag. Unable to read tag info");
				SendMessage(130, 0, null);
			} else if (result == 1) {
				showToastInStack("Data (NDEF) was written successfully with read check...");
				SendMessage(130, 1, null);
			} else if (result == 6) {
				showToastInStack("Sorry\nCan't write NDEF for this tag type");
			} else if (result == 3) {
				showToastInStack("Can't write data (tag was removed during write)");
				SendMessage(130, 0, null);
			} else {
				showToastInStack("RS4 write NDEF failed. Unknown result code: " + result);
				SendMessage(130, 0, null);
			}
		}

		// Jobs 102 and 103 share one handler. On success the tag buffer is read as hex and posted
		// after formatting.
		if (job == 102 || job == 103) {
			// Hide the progress bar
			showProgress(false, null);

			// Check the response codes
			if (result == 0) {
				ScannerHandler.gLogger.putt("JOB_READ_USER_DATA done with result: %02X\n", iTagStatus);
				final String info = Sio51x7Chip.handleTagInfo(iTagStatus);
				showToastInStack(info);

			} else if (result == 4) {
				showToastInStack("Can't read data (Unable to read tag info blocks)");

			} else if (result == 1) {
				// read user data
				String userData = m_chip.getTag().getBufferHex();
				if (userData != null) {
					if (m_strUserDataPostingFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) {
						// The size shown is half the hex length, since each byte is two hex
						// characters. For example, 32 characters are reported as 16 bytes.
						showToastInStack("NDEF done (" + prepareUserDataSizeMsg(userData.length() / 2) + ")");
					} else {
						showToastInStack("User Data read done (" + prepareUserDataSizeMsg(userData.length() / 2) + ")");
					}
					String formatOutput;
					ScannerHandler.gLogger.putt("RS4  2userdata = %s\n", userData);
					formatOutput = formatUserData(userData, m_strUserDataPostingFormat);

					// With CSN posting on, a format other than NDEF-only and a CSN known, the
					// output becomes "formattedCSN,formattedUserData".
					if (m_bEpcPost && !m_strUserDataPostingFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[4]) && m_strLatestCSN != null) {
						String strEpcPlusFormattedData;
						String csnData = formatEPC_TID_CSNData(m_strLatestCSN, m_strEpcPostingFormat, scan_params.byteOrderPost);
						strEpcPlusFormattedData = csnData + "," + formatOutput;
						formatOutput = strEpcPlusFormattedData;
					}
					postData(formatOutput);
				}

			} else if (result == 6) {
				showToastInStack("Sorry\nCan't read user data for this tag type");
			} else if (result == 3) {
				showToastInStack("Can't read data (tag was removed during read)");
			}else {
				showToastInStack("RS4 read user data. Unknown result code: " + result);
			}
		}

		// Jobs 129 and 130 report through message 129. Results 4, 6 and unknown codes send no
		// message, only a toast.
		if (job == 129 || job == 130) {
			// Hide the progress bar
			showProgress(false, null);

			// Check the response codes
			if (result == 0) {
				ScannerHandler.gLogger.putt("JOB_WRITE_USER_DATA done with result: %02X\n", iTagStatus);
				final String info = Sio51x7Chip.handleTagInfo(iTagStatus);
				showToastInStack(info);
				SendMessage(129, 0, null);
			} else if (result == -13) {
				showToastInStack("Can't write data on Tag. Tag is locked");
				SendMessage(129, 0, null);
			} else if (result == 1) {
				showToastInStack("Data was written successfully...");
				SendMessage(129, 1, null);
			} else if (result == 4) {
				showToastInStack("Can't read user data (Unable to read tag info blocks)");
			} else if (result == 6) {
				showToastInStack("Sorry\nCan't write user data for this tag type");
			} else if (result == 3) {
				showToastInStack("Can't write data to tag. Card was removed");
				ScannerHandler.gLogger.putt("RS4Scanner.JOB_WRITE_USER_DATA Can't write data to tag. Card was removed");
				SendMessage(129, 0, null);
			} else {
				showToastInStack("RS4 write user data. Unknown result code: " + result);
			}
		}

		// Result 2 opens a confirmation dialog that result 1 closes again. A PACS that parsed to
		// nothing is not posted.
		if (job == 109) {
			showProgress(false, null);
			if (result == 0) {
				ScannerHandler.gLogger.putt("Task TASK_GET_PACS done with result 0 code: %02X\n", iTagStatus);
				final String info = Sio51x7Chip.handleTagInfo(iTagStatus);
				showToastInStack(info);
			} else if (result == 2) {
				ScannerHandler.gLogger.putt("Task TASK_GET_PACS done with result 2 code: %02X\n", iTagStatus);
				showConformationDialog("Could not read PACS data, is BLE credential device screen unlocked?");
			} else if (result == 1) {
				ScannerHandler.gLogger.putt("Task TASK_GET_PACS done OK with result 1 code: %02X\n", iTagStatus);
				sendCloseConformationDialog();
				if (m_strLatestPACS != null)
					postData(m_strLatestPACS);
			} else {
				showToastInStack("RS4 read PACS with secure channel. Unknown result code: " + result);
			}
		}

		// Mirrors job 109 for LF cards, with an extra result 6 for unsupported tag types.
		if (job == 106) {
			showProgress(false, null);
			if (result == 0) {
				ScannerHandler.gLogger.putt("Task TASK_GET_PACS_LF done with result 0 code: %02X\n", iTagStatus);
				final String info = Sio51x7Chip.handleTagInfo(iTagStatus);
				showToastInStack(info);
			} else if (result == 2) {
				ScannerHandler.gLogger.putt("Task TASK_GET_PACS_LF done with result 2 code: %02X\n", iTagStatus);
				showConformationDialog("Could not read PACS data on LF card");
			} else if (result == 6) {
				showToastInStack("Sorry\nCan't read PACS for this tag type");
			} else if (result == 1) {
				ScannerHandler.gLogger.putt("Task TASK_GET_PACS_LF done OK with result 1 code: %02X\n", iTagStatus);
				sendCloseConformationDialog();
				if (m_strLatestPACS != null)
					postData(m_strLatestPACS);
			} else {
				showToastInStack("RS4 read PACS. Unknown result code: " + result);
			}
		}

		// Setup of the contactless config reports by toast only; no handler message is sent.
		if (job == 104) {
			showProgress(false, null);
			if (result == 0) {
				ScannerHandler.gLogger.putt("TASK_SETUP_CONTACTLESS_CONFIG done with result 0 code: %02X\n", iTagStatus);
				final String info = Sio51x7Chip.handleTagInfo(iTagStatus);
				showToastInStack(info);
			} else if (result == 1) {
				ScannerHandler.gLogger.putt("Task TASK_GET_PACS done with result 1 code: %02X\n", iTagStatus);
				showToastInStack("RS4 Credential Types Setup done");
			} else{
				showToastInStack("RS4 setup contactless config. Unknown result code: " + result);
			}
		}

		// Result 2 is reported separately from result 0; neither result posts any data.
		if (job == 105) {
			showProgress(false, null);
			if (result == 0) {
				ScannerHandler.gLogger.putt("TASK_READ_CONTACTLESS_CONFIG done with result 0 code: %02X\n", iTagStatus);
				final String info = Sio51x7Chip.handleTagInfo(iTagStatus);
				showToastInStack(info);
			} else if (result == 2) {
				ScannerHandler.gLogger.putt("TASK_READ_CONTACTLESS_CONFIG done with result 2 code: %02X\n", iTagStatus);
				showToastInStack("RS4 Credential Types reading done with error");
			} else if (result == 1) {
				ScannerHandler.gLogger.putt("TASK_READ_CONTACTLESS_CONFIG done with result 1 code: %02X\n", iTagStatus);
				showToastInStack("RS4 Credential Types reading done");
			} else{
				showToastInStack("RS4 read contactless config. Unknown result code: " + result);
			}
		}

		// Every known lock outcome sends message 150, with 1 only on success. Unknown codes send
		// nothing.
		if (job == 110) {
			showProgress(false, null);
			if (result == 0) {
				ScannerHandler.gLogger.putt("TASK_DO_TAG_LOCK done with result 0 code: %02X\n", iTagStatus);
				final String info = Sio51x7Chip.handleTagInfo(iTagStatus);
				showToastInStack(info);
				SendMessage(150, 0, null);
			} else if (result == 5) {
				ScannerHandler.gLogger.putt("TASK_DO_TAG_LOCK done with result 2 code: %02X\n", iTagStatus);
				showToastInStack("RS4 TAG lock done with error(Lock not supported)");
				SendMessage(150, 0, null);
			} else if (result == 1) {
				ScannerHandler.gLogger.putt("TASK_DO_TAG_LOCK done with result 1 code: %02X\n", iTagStatus);
				showToastInStack("RS4 TAG lock success");
				SendMessage(150, 1, null);
			} else{
				showToastInStack("RS4 Lock tag. Unknown result code: " + result);
			}
		}
	}

	@Override
	public void messageCardArrived() {
		showToastInStack("Card inserted!");
		sendTagPresentEvent();

	}

	@Override
	public void messageCardRemoved() {
		showToastInStack("Card Removed!");
		// A lock requested with lockTag is dropped once a card is removed.
		isDoTagLock = false;
	}

	/**
	 * Only hands the settings to the chip; the chip reports the outcome as job 104.
	 */
	public void setupContactlesConfigSettings(RS4ContactlessConfig config ){
		m_chip.setContactlessConfig(config);
	}

	public void startRS4ContactlessConfigReading(){
		// The config read is started by the chip; the result arrives later through
		// contactlessConfigRead.
		m_chip.startContactlessConfigRead();
	}

	@Override
	public void messageCardDiscovered(BasicTag tag) {
		ScannerHandler.gLogger.putt("RS4Scanner.messageCardDiscovered\n");

		if (tag != null) {
			switch (tag.getCardType()) {
				case 0:
					showToastInStack("Undefined card type detected");
					break;
				case 1:
					showToastInStack("Mifare Classic 1K card detected.");
					break;
				case 2:
					showToastInStack("Mifare Classic 4K card detected.");
					break;
				case 3:
					showToastInStack("Mifare Ultralight card detected.");
					break;
				case 4:
					showToastInStack("15693 card detected.");
					break;
				case 5:
					showToastInStack("iClass H10301 card detected.");
					break;
				case 6:
					showToastInStack("LF/HID Prox card detected.");
					break;
				case 7:
					showToastInStack("NXP DESFire card detected.");
					break;
				case 9:
					showToastInStack("Seos card detected.");
					break;
				case 10:
					showToastInStack("Ultralight C card detected.");
					break;
				case 11:
					showToastInStack("MiFare Plus 2K \"S\"");
					break;
			}

			if (isDoTagLock) {
				// lock the tag
				m_chip.sendTransferCommand();
			} else {
				// A pending write counts as something to do, so queued writes still run when both
				// posting flags are off.
				if (!m_bEpcPost && !m_bUserDataPost && m_byteNDEFMessageToWriteOnTag == null && m_strUserDataToWriteOnTag.length() == 0) {
					showToastInStack("CSN and UserData are set to OFF, so nothing posted");
				} else {
					if ((m_strUserDataToWriteOnTag.length() > 0)) {
						//write user data on tag
						ScannerHandler.gLogger.putt("RS4Scanner.try to write user data to tag\n");
						// The pending string is cleared right after the write starts, so each
						// queued write runs on one card only.
						m_chip.writeUserData(m_iWriteAddr, m_strUserDataToWriteOnTag);
						m_strUserDataToWriteOnTag = "";
					} else {
						if (m_byteNDEFMessageToWriteOnTag != null) {
							ScannerHandler.gLogger.putt("RS4Scanner.try to write NDEF to tag\n");
							ScannerHandler.gLogger.put(m_byteNDEFMessageToWriteOnTag);
							ScannerHandler.gLogger.put("\n");
							// NDEF bytes are written as raw blocks from the shared address and
							// then cleared, so they too are written once.
							m_chip.writeBlock(m_iWriteAddr, m_byteNDEFMessageToWriteOnTag);
							m_byteNDEFMessageToWriteOnTag = null;
						} else {
							// Card types 6 and 5 with user-data posting on only get a dialog
							// offering to turn the option off; no read is started.
							if(m_bUserDataPost && ((tag.getCardType() == 6) || (tag.getCardType() == 5))) {
								// LF tags can't read user data
								showConformationDialogToDisableUserDataPost("LF tags don't support reading User Data (NDEF).\n" +
										"Do you want to disable User Data post option?");
							} else {
								// The NDEF-only posting format is checked before m_bUserDataPost,
								// so it wins when both apply.
								if (m_strUserDataPostingFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) {
									showProgress(true, "Reading NDEF data...");
									ScannerHandler.gLogger.putt("RS4Scanner.try to read only NDEF data %d\n");
									m_chip.sendGetVersionCommand();
								} else if (m_bUserDataPost) {
									showProgress(true, "Reading user data...");
									ScannerHandler.gLogger.putt("RS4Scanner.try to read UD size %d\n", m_iUserDataSize);
									// with CSN posting the card's CSN is read first; job 108 then reads the user data
									if (m_bEpcPost)
										m_chip.sendRestoreCommand();
									else
										m_chip.readUserData(m_iUserDataSize);
								} else if ((tag.getCardType() == 6 || tag.getCardType() == 5) && scan_params.RS4PACSCredentialFormat.equals(Constants.RS4_PACS_CREDETIAL_FORMAT[7])) {
									//only PACS reading
									if (tag.getCardType() == 6) {
										//for LF we don't read CSN but need to read PACS
										ScannerHandler.gLogger.putt("RS4Scanner.PROX Reading PACS...\n");
										// This is the branch for format entry 7 matched exactly on
										// card types 6 or 5. Type 6 goes straight to the auth
										// command without a CSN read.
										showProgress(true, "Reading PACS...");
										m_chip.sendAuthCommand();
									} else if (tag.getCardType() == 5) {
										ScannerHandler.gLogger.putt("RS4Scanner.Reading CSN...\n");
										// Type 5 in that branch reads the CSN; job 108 then posts
										// it in the decimal form used for formats 6 and 7.
										showProgress(true, "Reading CSN...");
										m_chip.sendRestoreCommand();
									}
								} else {
									if ((tag.getCardType() == 9 || tag.getCardType() == 5) && m_bEpcPost &&
											!(scan_params.RS4PACSCredentialFormat.equals(Constants.RS4_PACS_CREDETIAL_FORMAT[0])
													|| (scan_params.RS4PACSCredentialFormat.equals(Constants.RS4_PACS_CREDETIAL_FORMAT[6])))) {
										// SEOS and iClass: set up the secure channel
										ScannerHandler.gLogger.putt("RS4Scanner.Setting Secure Channel...\n");
										// Needs card type 9 or 5, CSN posting on, and a format
										// other than entries 0 and 6.
										showProgress(true, "Setting Secure Channel...");
										m_chip.sendIncrementCommand();
									} else {
										if ((tag.getCardType() == 6) && m_bEpcPost &&
												!(scan_params.RS4PACSCredentialFormat.equals(Constants.RS4_PACS_CREDETIAL_FORMAT[0]))) {
											//for LF we don't read CSN but need to read PACS
											ScannerHandler.gLogger.putt("RS4Scanner.PROX Reading PACS...\n");
											// Type 6 with CSN posting and any format but entry 0
											// uses the auth command, so an LF card never reaches
											// the CSN read below.
											showProgress(true, "Reading PACS...");
											m_chip.sendAuthCommand();
										} else {
											if (m_bEpcPost) {
												//we need to read CSN only
												if (m_chip.isCardInserted()) {
													// The CSN read starts only when the chip still
													// reports a card inserted; otherwise it is only
													// logged.
													ScannerHandler.gLogger.putt("RS4Scanner.Reading CSN...\n");
													showProgress(true, "Reading CSN...");
													m_chip.sendRestoreCommand();
												} else {
													ScannerHandler.gLogger.putt("RS4Scanner.can't read CSN tag was removed\n");
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// report card present
			SendMessage(166, -1, null);
		} else
			showToastInStack("Unable to get ATR of tag");

	}

	/**
	 * key is not used. The flag only takes effect at the next messageCardDiscovered, which then
	 * sends the transfer command.
	 */
	public void lockTag(String key) {
		ScannerHandler.gLogger.putt("RS4Scanner.lockTag\n");
		isDoTagLock = true;
	}

	@Override
	public void newCSN(String csn) {
		// Only stores the CSN; it is posted later, when jobDone handles job 108 or jobs 102/103.
		m_strLatestCSN = csn;
		ScannerHandler.gLogger.putt("RS4Scanner.newCSN: %s\n", m_strLatestCSN);
	}

	@Override
	public void showMessage(String msg) {
		ScannerHandler.gLogger.putt("RS4Scanner.showMessage: %s\n", msg);
		showToastInStack(msg);
	}

	/**
	 * Same as showMessage, but shows a dialog that needs confirmation instead of a toast.
	 */
	public void showConformationMessage(String msg) {
		ScannerHandler.gLogger.putt("RS4Scanner.showConformationMessage: %s\n", msg);
		showConformationDialog(msg);
	}

	@Override
	public void contactlessConfigRead(RS4ContactlessConfig config){
		// The config object travels as the payload of handler message 163.
		SendMessage(163,-1,config);
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public void newPACS(byte[] newPACS) {
		parsePACSData(newPACS);

	}

	/**
	 * If no byte equals the bit-string tag, the raw bytes are kept as text. Otherwise the format
	 * setting picks a decoder: entries 1 and 2 must match exactly, while entries 3 and 7 are
	 * substring matches tested in that order. A format matching none leaves the value empty, so
	 * the stored PACS becomes null.
	 */
	private void parsePACSData(byte[] bytes) {
		ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData from LF format is %s\n", scan_params.RS4PACSCredentialFormat);
		String corporate = "";
		if (checkIfByteArrayContainsByte(bytes, UNIVERSAL_BIT_STRING_TAG)) {
			if (scan_params.RS4PACSCredentialFormat.equals(Constants.RS4_PACS_CREDETIAL_FORMAT[1])) {
				//35 bits corporate
				ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData 35 bit corporate\n");
				// For entry 1, 21 bits are kept after the initial shift, and dropping the lowest
				// one leaves a 20-bit value.
				long corp = parsePACSData(bytes, 0x1FFFFF, 0x01);
				if (corp == -1) {
					showToastInStack("Can't parse 35 Bit PACS Data format");
					ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData Can't parse 35 Bit PACS Data format\n");
				} else {
					corporate = String.valueOf(corp);
					ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData 35 bit corporate %s\n", corporate);
				}
			} else if (scan_params.RS4PACSCredentialFormat.equals(Constants.RS4_PACS_CREDETIAL_FORMAT[2])) {
				//48 bits corporate
				ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData 48 bit corporate\n");
				long corp = parseCorporate48BitPACSData(bytes);
				if (corp == -1) {
					showToastInStack("Can't parse 48 Bit PACS Data format");
					ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData Can't parse 48 Bit PACS Data format\n");
				} else {
					corporate = String.valueOf(corp);
					ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData 48 bit corporate %s\n", corporate);
				}
			} else if (scan_params.RS4PACSCredentialFormat.contains(Constants.RS4_PACS_CREDETIAL_FORMAT[3])) {
				ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData H10301 26-bit Card Number corporate\n");
				long corp = parseProxH10301_26bitPACSData(bytes);
				if (corp == -1) {
					showToastInStack("Can't parse H10301 26-bit Wiegand Card Number format");
					ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData Can't parse H10301 26-bit Wiegand Card Number format\n");
				} else {
					corporate = String.valueOf(corp);
					ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData H10301 26-bit Wiegand Card Number corporate %s\n", corporate);
				}
			} else if (scan_params.RS4PACSCredentialFormat.contains(Constants.RS4_PACS_CREDETIAL_FORMAT[7])) {
				ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData HID 37-bit/40-bit/iClass CSN\n");
				long corp = parseHID_37or40bitPACSData(bytes);
				if (corp == -1) {
					showToastInStack("Can't parse HID 40-bit Card Number format");
					ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData Can't parse HID 37-bit/40-bit/iClass CSN Number format\n");
				} else {
					corporate = String.valueOf(corp);
					ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData HID 37-bit/40-bit/iClass CSN Number corporate %s\n", corporate);
				}
			}
		} else {
			showToastInStack("PACS Universal Bit String Tag not found\nPost raw PACS");
			corporate = RfidScanner.arrayToString(bytes, -1);
		}

		// On empty or failed parsing m_strLatestPACS is cleared, so nothing is posted for this card.
		if (corporate == null || corporate.equals("")) {
			m_strLatestPACS = null;
			showToastInStack("PACS data is empty");
			ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData PACS data is empty\n");
		} else {
			ScannerHandler.gLogger.putt("RS4Scanner.parsePACSData OK %s\n", corporate);
			m_strLatestPACS = corporate;
		}
	}

	/**
	 * Null input gives false, the same as an array without the byte.
	 */
	private boolean checkIfByteArrayContainsByte(byte[] bytes, byte element) {
		boolean result = false;
		if (bytes != null) {
			for (byte b : bytes) {
				if (b == element) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the index of the first match only, or -1 for null input or no match.
	 */
	private int getBytePosition(byte[] bytes, byte element) {
		int result = -1;
		if (bytes != null) {
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] == element) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Needs more than three bytes. The copy starts at the byte after the length byte, so that byte
	 * is the most significant one of the value. Trace for {03,03,01,12,34}: copy {01,12,34} =
	 * 70196; shifting right by 1 gives 35098; masking leaves it unchanged; shifting right by 1
	 * again gives 17549.
	 */
	private long parseCorporate48BitPACSData(byte[] bytes) {
		long result = -1;
		if (bytes.length > 3) {
			int universalBitStringTagPosition = getBytePosition(bytes, UNIVERSAL_BIT_STRING_TAG);
			byte length = bytes[universalBitStringTagPosition + 1];
			byte lbit = bytes[universalBitStringTagPosition + 2];
			long corporate = 0;
			int startPosition = universalBitStringTagPosition + 2;
			int lengthToRead = length;
			// Arrays.copyOfRange pads with zeros when the length byte reaches past the end of the
			// array.
			byte[] byteCorporate = Arrays.copyOfRange(bytes, startPosition, startPosition + lengthToRead);
			corporate = bytesToLong(byteCorporate);
			corporate >>= lbit;
			corporate &= 0xFFFFFF;
			corporate >>= 1;
			result = corporate;
		}
		return result;
	}

	/**
	 * Keeps the last 14 hex characters and converts them with hexToBigDec; shorter input returns
	 * "". For example, "0011223344556677" is cut to "11223344556677".
	 */
	private String parseHIDiClassCSN (String hexCSN){
		String result = "";
		int lengthWithoutParity = 14;
		if (hexCSN.length() >= lengthWithoutParity) {
			result = RfidScanner.hexToBigDec(String.copyValueOf(hexCSN.toCharArray(), hexCSN.length() - lengthWithoutParity, lengthWithoutParity));
		}
		return result;
	}

	private long parseProxH10301_26bitPACSData(byte[] bytes) {
		long result = -1;
		if (bytes.length > 3) {
			int universalBitStringTagPosition = getBytePosition(bytes, UNIVERSAL_BIT_STRING_TAG);
			byte length = bytes[universalBitStringTagPosition + 1];
			byte lbit = bytes[universalBitStringTagPosition + 2];
			long corporate = 0;
			int startPosition = universalBitStringTagPosition + 2;
			int lengthToRead = length;
			byte[] byteCorporate = Arrays.copyOfRange(bytes, startPosition, startPosition + lengthToRead);
			corporate = bytesToLong(byteCorporate);
			corporate >>= lbit;
			// Keeps 17 bits and then drops the lowest one, leaving a 16-bit number from 0 to
			// 65535.
			corporate &= 0x1FFFF;
			corporate >>= 1;

			result = corporate;
		}
		return result;
	}

	private long parseHID_37or40bitPACSData(byte[] bytes){
		long result = -1;
		if (bytes.length > 3) {
			int universalBitStringTagPosition = getBytePosition(bytes, UNIVERSAL_BIT_STRING_TAG);
			byte kbit = bytes[universalBitStringTagPosition + 2];
			// The byte read here is the same one the other decoders shift by. A value of 3 selects
			// the 37-bit decoding; any other value selects the 40-bit one.
			if(kbit == 3) {
				// 37-bit PACS
				result = parsePACSData(bytes, 0x7FFFFF, 5);
			} else {
				// 40-bit PACS
				result = parseHID_40bitPACSData (bytes);
			}
		}
		return result;
	}

	private long parseHID_40bitPACSData(byte[] bytes) {
		long result = -1;
		if (bytes.length > 3) {
			int universalBitStringTagPosition = getBytePosition(bytes, UNIVERSAL_BIT_STRING_TAG);
			byte length = bytes[universalBitStringTagPosition + 1];
			byte lbit = bytes[universalBitStringTagPosition + 2];
			long corporate = 0;
			int startPosition = universalBitStringTagPosition + 2;
			int lengthToRead = length;
			byte[] byteCorporate = Arrays.copyOfRange(bytes, startPosition, startPosition + lengthToRead);
			corporate = bytesToLong(byteCorporate);
			corporate >>= lbit;
			// Keeps 24 bits and then drops the low 8, leaving a 16-bit number.
			corporate &= 0xFFFFFF;
			corporate >>= 8;
			result = corporate;
		}
		return result;
	}

	/**
	 * Shared decoder: shift right by the byte after the length, apply the mask, then shift by the
	 * given amount. With mask 0x7FFFFF and shift 5, an 18-bit value remains.
	 */
	private long parsePACSData(byte[] bytes, long mask, int shift) {
		long result = -1;
		if (bytes.length > 3) {
			int universalBitStringTagPosition = getBytePosition(bytes, UNIVERSAL_BIT_STRING_TAG);
			byte length = bytes[universalBitStringTagPosition + 1];
			byte lbit = bytes[universalBitStringTagPosition + 2];
			long corporate = 0;
			int startPosition = universalBitStringTagPosition + 2;
			int lengthToRead = length;
			byte[] byteCorporate = Arrays.copyOfRange(bytes, startPosition, startPosition + lengthToRead);
			corporate = bytesToLong(byteCorporate);
			corporate >>= lbit;
			corporate &= mask;
			corporate >>= shift;
			result = corporate;
		}
		return result;
	}

	/**
	 * Reads the bytes as an unsigned big-endian number, and an empty array gives 0. For example,
	 * {0x01, (byte) 0xFF} gives 511. Inputs longer than eight bytes keep only their last eight,
	 * because the earlier bytes are shifted out.
	 */
	public static long bytesToLong(byte[] b) {
		long result = 0;
		for (int i = 0; i < b.length; i++) {
			result <<= 8;
			result += (b[i] & 0xFF);
		}
		return result;
	}

	@Override
	public void setBleName(String bleName) {
		super.setBleName(bleName);
	}

	protected void startRS4ConfigTimer(int duration) {
		// reports an incomplete setup if the timer runs out
		ScannerHandler.gLogger.putt("Scanner.startRS4ConfigTimer\n");
		// Any earlier timer is cancelled first, so at most one setup timeout is pending.
		stopRS4ConfigTimer();

		taskRS4ConfigTimeout = new TimerTask() {
			@Override
			public void run() {
				// The task clears both fields before reporting, which lets noResponse show its
				// dialog again afterwards. It runs on the Timer's own background thread.
				stopRS4ConfigTimer();
				configNotFinished();
			}
		};

		if (taskRS4ConfigTimeout != null) {
			timerRS4ConfigTimeout = new Timer();
			if (timerRS4ConfigTimeout != null) {
				timerRS4ConfigTimeout.schedule(taskRS4ConfigTimeout, duration);
			} else {
				ScannerHandler.gLogger.putt("Scanner.startResponseTimer. timerRenameTimeout = null\n");
			}
		} else {
			ScannerHandler.gLogger.putt("Scanner.startResponseTimer. taskAnswerTimeout = null\n");
		}
	}

	/**
	 * A non-null task means a setup timeout is pending; noResponse checks this to stay silent
	 * during setup.
	 */
	TimerTask taskRS4ConfigTimeout = null;
	Timer timerRS4ConfigTimeout = null;

	/**
	 * Cancels and clears both the task and the timer. Calling it with nothing pending does nothing
	 * beyond logging.
	 */
	protected void stopRS4ConfigTimer() {

		ScannerHandler.gLogger.putt("Scanner.stopResponseTimer\n");

		if (taskRS4ConfigTimeout != null) {
			taskRS4ConfigTimeout.cancel();
			taskRS4ConfigTimeout = null;
		}

		if (timerRS4ConfigTimeout != null) {
			timerRS4ConfigTimeout.cancel();
			timerRS4ConfigTimeout = null;
		}
	}

	/**
	 * Tells the user, disconnects, ends the current mode and sends the log, the same steps
	 * noResponse takes outside setup plus finishMode.
	 */
	private void configNotFinished() {
		String strMessage = "Something went wrong.\nRS4 scanner setup incomplete.\n" +
				"Insure the RS4 has sufficient charge if battery powered.\nPower the RS4 off and on, and try to connect again.";
		showConformationDialog(strMessage);
		sendDisconnectFromDeviceMessage();
		finishMode();
		sendLog();
	}

}
