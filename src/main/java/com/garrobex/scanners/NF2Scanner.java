/*
 * Drives an NF2 RFID reader through a CK51x7Chip. It passes bytes between the base scanner's
 * transport and the chip, and turns the chip's callbacks into posted data, toasts and app
 * messages. Incoming packets and command responses go to the chip's process method, and its output
 * replaces the buffer; outgoing commands come from the chip's getCommandData. startConfig arms a
 * 3-second setup timer that jobDone cancels when the setup job ends. The write setters store a
 * pending write, and messageCardDiscovered applies it to the next card; otherwise that method
 * starts a read or posts the CSN, and jobDone reports each job's outcome by id.
 */
package com.garrobex.scanners;

import android.content.Context;
import android.util.Log;

import com.garrobex.chip.ChipListener;
import com.garrobex.chip.BasicTag;
import com.garrobex.contactless.RS4ContactlessConfig;
import com.garrobex.reader.ck51.CK51x7Chip;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the chip's ChipListener: the CK51x7Chip built in the constructor calls back into this
 * object for card events, job results and the Android Context.
 */
public class NF2Scanner extends RfidScanner implements ChipListener {

  private static final boolean D = true;
  private String TAG = "NF2" ;

  private CK51x7Chip m_chip;
  private boolean m_bDoChipReset = false;
  private boolean isDoTagLock = false;
  /**
   * Pending user-data write; the empty string means none is pending, and messageCardDiscovered
   * resets it to empty once handed to the chip.
   */
  private String m_strUserDataToWriteOnTag;
  /**
   * Pending NDEF write; null means none is pending, and it is set back to null after one write is
   * started.
   */
  private byte[] m_byteNDEFMessageToWriteOnTag;
  private boolean isWriteNDEFWithCheck = false;
  /**
   * CSN saved when a user-data read starts, so postUserData can put it in front of the user data
   * once the read completes.
   */
  private String m_strLatestCSN;

  /**
   * Setup watchdog; startNF2ConfigTimer and stopNF2ConfigTimer always replace or clear both fields
   * together.
   */
  private TimerTask taskNF2ConfigTimeout = null;
  private Timer timerNF2ConfigTimeout = null;

  /**
   * Target address shared by all three write setters, so the setter called last decides where the
   * next write goes.
   */
  private int m_iWriteAddr;

  private Context mContext;

  /**
   * Scanner type, framing bytes and the chip must be set here, before startConfig or any packet
   * handling uses them.
   */
  public NF2Scanner(String mac, String name, ScannerCallbacks cbCallbacks,
                    int iScannerIndex, Context context){
    super(mac, name, cbCallbacks, iScannerIndex);
    ScannerHandler.gLogger.putt("NF2Scanner scanner object created\n");
    mContext = context;
    m_iScannerType = 31;
    m_iStartByte = 0x00;
    m_iActionByte = 0x00;

    m_chip = new CK51x7Chip(this);
    m_chip.setLogger(ScannerHandler.gLogger);

    m_strUserDataToWriteOnTag = "";
    ScannerHandler.gLogger.putt("NF2Scanner scanner object created END\n");
  }

  private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
  /**
   * Maps each byte to two uppercase hex digits: 0x0A gives "0A", and -1 is masked to 255 and gives
   * "FF". The output is always twice the input length.
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Each received packet stops the response timer and goes through the chip; the result replaces
   * the buffer contents only when the chip returns non-null.
   */
  @Override
  protected boolean parsePacket(ByteArrayBuffer data) {
    ScannerHandler.gLogger.putt("NF2Scanner.parsePacket\n");
    Log.d(TAG,"NF2Scanner.parsePacket = " + bytesToHex(data.toByteArray()));
    stopResponseTimer();

    byte[] postProcessedData = m_chip.process(data.toByteArray());

    if (postProcessedData != null) {
      data.clear();
      data.append(postProcessedData, 0, postProcessedData.length);
    }

    // Always returns false, so the base class gets no frame-complete signal from this parser.
    return false;
  }

  @Override
  public void startConfig() {
    super.startConfig();
    ScannerHandler.gLogger.putt("NF2Scanner.startConfig\n");
    // Any earlier watchdog is cleared before a new 3000 ms one is armed; if the setup job does not
    // report within that time, configNotFinished disconnects.
    stopNF2ConfigTimer();
    startNF2ConfigTimer(3000);
    // Allows three command retries for this scanner.
    m_iCmdRetry = 3;
    m_chip.setEnabled(scan_params.bBeep);
    // Starts detection after beep enabling is set from the scan parameters, so the chip's first
    // setup steps already see that setting.
    m_chip.startDetection();
  }

  @Override
  protected void sendCommand(int iAction){
    ScannerHandler.gLogger.putt("NF2Scanner.sendCommand: %d\n", iAction);
    super.sendCommand(iAction);
    byte[] cmdData = m_chip.getCommandData(iAction);
    Log.d(TAG, "NF2Scanner.sendCommand  = " + bytesToHex(cmdData));
    // Calls super.sendData directly, skipping this class's override, so no response timer is
    // started for chip commands; stopResponseTimer then clears any timer already running.
    super.sendData(cmdData);
    stopResponseTimer();
  }

  /**
   * When the base class does not handle the response, the chip consumes it. The buffer is cleared
   * and refilled only with non-null chip output, and the response then counts as handled.
   */
  @Override protected boolean processCommandResponse(ByteArrayBuffer data) {
    ScannerHandler.gLogger.putt("NF2Scanner.processCommandResponse\n");
    Log.d(TAG,"NF2Scanner.processCommandResponse  = " + bytesToHex(data.toByteArray()));
    boolean result = super.processCommandResponse(data);

    if (!result) {
      byte[] postProcessedData = m_chip.process(data.toByteArray());
      data.clear();

      if (postProcessedData != null) {
        data.append(postProcessedData, 0, postProcessedData.length);
      }

      result = true;
    }

    return result;
  }

  @Override public void sendData(byte[] data) {
    // Every payload sent through this override arms the response timer first, so noResponse can
    // fire if the engine stays silent.
    startResponseTimer(3000, 1000000);
    super.sendData(data);
  }

  /**
   * On timeout the progress indicator is hidden, the user is warned, and the device is
   * disconnected.
   */
  @Override protected void noResponse() {
    showProgress(false, null);
    showConformationDialog("Could not communicate with the NF2 engine. Please check device setup and connections");
    sendDisconnectFromDeviceMessage();
  }

  /**
   * The byte count in the toast is half the hex length, so 32 hex characters report 16 bytes. The
   * NDEF posting format (entry 4 of the format list) gets a different toast and never has a CSN in
   * front of it.
   */
  private void postUserData(String bufferHex) {
    if (m_strUserDataPostingFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) {
      showToastInStack("NDEF done ("+prepareUserDataSizeMsg(bufferHex.length()/2)+")");
    } else {
      showToastInStack("User Data read done ("+prepareUserDataSizeMsg(bufferHex.length()/2)+")");
    }

    ScannerHandler.gLogger.putt("RS4  2userdata = %s\n", bufferHex);
    String formatedUserData = formatUserData(bufferHex, m_strUserDataPostingFormat);
    String dataToSend = "";

    // The CSN of the card read is prefixed.
    if (m_bEpcPost && !m_strUserDataPostingFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])  && (m_strLatestCSN != null) ) {
      dataToSend = formatEPC_TID_CSNData(m_strLatestCSN, m_strEpcPostingFormat
          , scan_params.byteOrderPost) + "," + formatedUserData;
    } else {
      dataToSend = formatedUserData;
    }

    postData(dataToSend);
  }

  /**
   * Job ids are handled as the log lines name them: 101 setup, 102 user-data read, 103 NDEF read,
   * 129 user-data write, 130 NDEF write, 131 NDEF write with read check. Results: 1 is success, 0
   * is failure, 4 means the tag info blocks could not be read, 6 means the tag type is
   * unsupported, and -13 means the tag is locked.
   */
  @Override public void jobDone(int jobId, int result) {
    ScannerHandler.gLogger.putt("NF2Scanner.jobDone: %d=%d\n", jobId, result);

    if (jobId == 102) {
      showProgress(false, null);

      // On a failed read, any partial buffer the chip holds is still posted; only an empty or null
      // buffer counts as a complete failure.
      if (result == 0) {
        ScannerHandler.gLogger.putt("Task TASK_GET_USER_DATA failed\n");
        String bufferHex = m_chip.getTag().getBufferHex();
        if (bufferHex != null && bufferHex.length() > 0) {
          showToastInStack("Full user data not received but get a portion of user data");
          postUserData(bufferHex);
        } else {
          showToastInStack("Get user data failed");
        }
      } else if (result == 4) {
        showToastInStack("Can't read user data (Unable to read tag info blocks)");
      } else if (result == 6) {
        showToastInStack("Sorry\nCan't read user data for this tag type");
      } else if (result == 1) {
        String bufferHex = m_chip.getTag().getBufferHex();
        if (bufferHex != null) {
          postUserData(bufferHex);
        }
      }
    }

    // Same handling as the user-data read, with NDEF wording in the messages; posting goes through
    // postUserData for both.
    if (jobId == 103) {
      showProgress(false, null);

      if (result == 0) {
        ScannerHandler.gLogger.putt("Task JOB_READ_NDEF_DATA failed\n");
        String bufferHex = m_chip.getTag().getBufferHex();
        if (bufferHex != null && bufferHex.length() > 0) {
          showToastInStack("Full user data not received but get a portion of user data");
          postUserData(bufferHex);
        } else {
          showToastInStack("Get user data failed");
        }
      } else if (result == 4) {
        showToastInStack("Can't read NDEF (Unable to read tag info blocks)");
      } else if (result == 6) {
        showToastInStack("Sorry\nCan't read NDEF for this tag type");
      } else if (result == 1) {
        String bufferHex = m_chip.getTag().getBufferHex();
        if (bufferHex != null) {
          postUserData(bufferHex);
        }
      }
    }

    if (jobId == 101) {
      // Any setup result ends config mode and cancels the watchdog, so configNotFinished cannot
      // fire after the chip reports setup.
      finishMode();
      stopNF2ConfigTimer();
      showProgress(false, null);

      if (result == 0) {
        ScannerHandler.gLogger.putt("Task JOB_SCANNER_SETUP failed\n");
        showToastInStack("Scanner setup failed");
      } else if (result == 1) {
        ScannerHandler.gLogger.putt("Task JOB_SCANNER_SETUP Scanner setup done\n");
        showToastInStack("Scanner setup done");
      }
    }

    // Failure, locked and info-unreadable results send message 129 with 0 and success sends it
    // with 1; an unsupported tag type (6) only shows a toast and sends nothing.
    if (jobId == 129) {
      showProgress(false, null);

      if (result == 0) {
        ScannerHandler.gLogger.putt("Task JOB_WRITE_USER_DATA failed\n");
        showToastInStack("Write user data failed");
        SendMessage(129, 0, null);
      } else if (result == -13) {
        showToastInStack("Can't write data on Tag. Tag is locked");
        SendMessage(129, 0, null);
      } else if (result == 4) {
        showToastInStack("Can't write data on Tag. Unable to read tag info");
        SendMessage(129, 0, null);
      } else if (result == 6) {
        showToastInStack("Sorry\nCan't write user data for this tag type");
      } else if (result == 1) {
        showToastInStack("Data was written successfully...");
        SendMessage(129, 1, null);
      }
    }

    // Plain NDEF writes report through the same message 129 as user-data writes.
    if (jobId == 130) {
      showProgress(false, null);

      if (result == 0) {
        ScannerHandler.gLogger.putt("Task JOB_WRITE_NDEF_DATA failed\n");
        showToastInStack("Write NDEF data failed");
        SendMessage(129, 0, null);
      } else if (result == -13) {
        ScannerHandler.gLogger.putt("Task JOB_WRITE_NDEF_DATA Tag is locked\n");
        showToastInStack("Can't write data on Tag. Tag is locked");
        SendMessage(129, 0, null);
      } else if (result == 4) {
        showToastInStack("Can't write data on Tag. Unable to read tag info");
        SendMessage(129, 0, null);
      } else if (result == 6) {
        showToastInStack("Sorry\nCan't write NDEF for this tag type");
      } else if (result == 1) {
        ScannerHandler.gLogger.putt("Task JOB_WRITE_NDEF_DATA Data (NDEF) was written successfully\n");
        showToastInStack("Data (NDEF) was written successfully");
        SendMessage(129, 1, null);
      }
    }

    // Writes with a read check report through message 130 instead; result 6 again sends no
    // message.
    if (jobId == 131) {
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
      } else if (result == 6) {
        showToastInStack("Sorry\nCan't write NDEF for this tag type");
      } else if (result == 1) {
        showToastInStack("Data (NDEF) was written successfully with read check...");
        SendMessage(130, 1, null);
      }
    }
  }

  @Override public void messageCardArrived() {
    showToastInStack("Card inserted!");
  }

  @Override public void messageCardRemoved() {
  }

  /**
   * Every CSN the chip reports is formatted with the EPC posting format and byte order, then
   * posted and shown.
   */
  @Override public void newCSN(String latestReadCSN) {
    String formatedCSN = formatEPC_TID_CSNData(latestReadCSN, m_strEpcPostingFormat, scan_params.byteOrderPost);
    ScannerHandler.gLogger.putt("NF2Scanner.newCSN: %s\n", formatedCSN);
    postData(formatedCSN);

    showMessage("Data posted: " + formatedCSN);
  }

  @Override public void newPACS(byte[] latestReadPACS) {
    ScannerHandler.gLogger.putt("byte newPACS not implemented\n");
  }

  @Override public void showMessage(String toToastInStack) {
    ScannerHandler.gLogger.putt("NF2Scanner.showMessage: %s\n", toToastInStack);
    showToastInStack(toToastInStack);
  }

  /**
   * Copies the bytes so later changes by the caller do not alter the pending write; the string
   * argument is not stored.
   */
  @Override public void writeNDEFMessage(String data, byte[] bytes, int top) {
    ScannerHandler.gLogger.putt("writeNDEFMessage: %s (%d)\n", Arrays.toString(bytes), bytes.length);
    m_byteNDEFMessageToWriteOnTag = bytes.clone();
    m_iWriteAddr = top;
  }

  /**
   * Same as writeNDEFMessage, but also sets the flag that makes the next NDEF write use the
   * read-check mode; messageCardDiscovered clears the flag after use.
   */
  @Override public void writeNDEFMessageWithReadCheck(String data, byte[] bytes, int top){
    ScannerHandler.gLogger.putt("writeNDEFMessageWithReadCheck: %s (%d)\n", Arrays.toString(bytes), bytes.length);
    m_byteNDEFMessageToWriteOnTag = bytes.clone();
    m_iWriteAddr = top;
    isWriteNDEFWithCheck = true;
  }

  /**
   * Only the string argument becomes the pending payload; passing an empty string leaves nothing
   * pending.
   */
  public void writeUserData(String data, String string, int top) {
    ScannerHandler.gLogger.putt("writeUserData: %s (%d)\n", string, string.length());
    m_strUserDataToWriteOnTag = string;
    m_iWriteAddr = top;
  }

  public void showConformationMessage(String message){
    ScannerHandler.gLogger.putt("NF2Scanner.showConformationMessage: %s\n", message);
    showConformationDialog(message);
  }

  @Override public void contactlessConfigRead(RS4ContactlessConfig config){
  }

  @Override public Context getContext(){
    return mContext;
  }

  @Override public void setBleName(String name) {
    super.setBleName(name);
  }

  /**
   * The task stops the timer and then calls configNotFinished on the Timer's background thread,
   * not the caller's thread.
   */
  protected void startNF2ConfigTimer(int timeout){
    ScannerHandler.gLogger.putt("Scanner.startNF2ConfigTimer\n");
    stopNF2ConfigTimer();
    taskNF2ConfigTimeout = new TimerTask() {
      @Override
      public void run() {
        stopNF2ConfigTimer();
        configNotFinished();
      }
    };
    if (taskNF2ConfigTimeout != null) {
      timerNF2ConfigTimeout = new Timer();
      if (timerNF2ConfigTimeout != null) {
        timerNF2ConfigTimeout.schedule(taskNF2ConfigTimeout, timeout);
      } else {
        ScannerHandler.gLogger.putt("Scanner.startResponseTimer. timerRenameTimeout = null\n");
      }
    } else {
      ScannerHandler.gLogger.putt("Scanner.startResponseTimer. taskAnswerTimeout = null\n");
    }
  }

  /**
   * Safe to call when nothing is armed; it cancels both the task and its Timer thread, then drops
   * the references.
   */
  protected void stopNF2ConfigTimer(){
    ScannerHandler.gLogger.putt("Scanner.stopResponseTimer\n");
    if(taskNF2ConfigTimeout != null){
      taskNF2ConfigTimeout.cancel();
      taskNF2ConfigTimeout = null;
    }
    if(timerNF2ConfigTimeout != null){
      timerNF2ConfigTimeout.cancel();
      timerNF2ConfigTimeout = null;
    }
  }

  /**
   * Reached only from the setup watchdog: it shows a dialog, disconnects and leaves config mode.
   */
  private void configNotFinished() {
    showConformationDialog("Something went wrong.\nNF2 scanner setup stage not finished.\nPlease try to connect scanner again");
    sendDisconnectFromDeviceMessage();
    finishMode();
  }

  /**
   * A null tag means no answer to reset was obtained. Otherwise the tag type is announced, and one
   * action runs in priority order: pending user-data write, pending NDEF write, NDEF read,
   * user-data read, then CSN post.
   */
  @Override public void messageCardDiscovered(BasicTag tag) {
    ScannerHandler.gLogger.putt("NF2Scanner.messageCardDiscovered\n");

    if (tag != null) {
      // Read indexes 5, 6 and any other unlisted value show no toast.
      switch (tag.getReadIndex()) {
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
        case 7:
          showToastInStack("Mifare DESFire card detected.");
          break;
      }

      // Nothing is done only when both posting flags are off and no write is pending; a pending
      // write still runs even with posting off.
      if (!m_bEpcPost && !m_bUserDataPost && m_byteNDEFMessageToWriteOnTag == null && m_strUserDataToWriteOnTag.length() == 0) {
        showToastInStack("CSN and UserData are set to OFF, so nothing posted");
      } else {
        if (m_strUserDataToWriteOnTag.length() > 0) {
          ScannerHandler.gLogger.putt("RS4Scanner.try to write user data to tag\n");
          m_chip.writeUserData(m_iWriteAddr, m_strUserDataToWriteOnTag);
          // Clearing the pending payload here means each write request applies to the next card
          // only.
          m_strUserDataToWriteOnTag = "";
        } else if (m_byteNDEFMessageToWriteOnTag != null) {
          ScannerHandler.gLogger.putt("NF2Scanner.try to write NDEF to tag, isWriteNDEFWithCheck %b\n", isWriteNDEFWithCheck);
          ScannerHandler.gLogger.put(m_byteNDEFMessageToWriteOnTag);
          ScannerHandler.gLogger.put("\n");
          m_chip.writeBlockWithFlag(m_iWriteAddr, m_byteNDEFMessageToWriteOnTag, isWriteNDEFWithCheck);
          // The check flag and the message are both reset so the next write request starts from a
          // known state.
          isWriteNDEFWithCheck = false;
          m_byteNDEFMessageToWriteOnTag = null;
        } else if (m_strUserDataPostingFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) {
          showProgress(true, "Reading NDEF data...");
          ScannerHandler.gLogger.putt("NF2Scanner.try to read only NDEF data %d\n");
          m_chip.sendGetVersionCommand();
        } else if (m_bUserDataPost) {
          // the user data is posted under this card's CSN
          m_strLatestCSN = tag.getDataHex();
          showProgress(true, "Reading user data...");
          ScannerHandler.gLogger.putt("NF2Scanner.try to read UD size %d\n", m_iUserDataSize);
          // Reads m_iUserDataSize bytes; completion or a partial result arrives through jobDone as
          // the user-data read job.
          m_chip.readUserData(m_iUserDataSize);
        } else if (m_bEpcPost) {
          if (tag.getDataHex() != null) {
            ScannerHandler.gLogger.putt("RS4Scanner.Post CSN\n");
            m_strLatestCSN = formatEPC_TID_CSNData(tag.getDataHex(), m_strEpcPostingFormat, scan_params.byteOrderPost);
            postData(m_strLatestCSN);
          } else {
            ScannerHandler.gLogger.putt("RS4Scanner.can't read CSN tag was removed\n");
            showToastInStack("Unable to get Tag ID");
          }
        }
      }
    } else {
      showToastInStack("Unable to get ATR of tag");
    }
  }
}
