package com.garrobex.chip;

import android.util.Log;

import com.garrobex.chip.util.HexUtils;
import com.garrobex.contactless.RS4ContactlessConfig;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

//this object represents ck51x7 smart card reader
class ChipBase  extends BasicChip implements ReaderHost {
	//contains response status word of last transaction
	private int statusWord;

	protected int blockNumber = 0;
	protected int blockOffset = 0;
	/**
	 * 0x60 selects key A and 0x61 key B. Every successful or fully failed authentication returns
	 * this field to 0x60.
	 */
	protected int keyType = 0x60; //use key type A as default

	protected boolean cardInserted = false;

	String logTag = "RS4";

    private  RS4ContactlessConfig contactlessConfig;
    private  RS4ContactlessConfig contactlessStructure;

    //true once a refused write has been retried with key B for the current block
    private boolean writeKeyBRetried = false;


	public ChipBase(ChipListener listener) {
		super(listener);
		logger.putt("CK51x7Chip chip object created\n" );
	}

    public byte[] getCommandData(int commandId) {
        logger.putt("getCommandData: %d\n", commandId);
        byte[] result = null;
        switch(commandId) {
            case 1: // card power on
                // The second frame argument matches the message types handled in dispatchMessage
                // (98 power on, 99 power off, 111 transfer block, 255 API). The id itself also
                // goes into the frame as its sequence number, which the reader echoes, and
                // handleR2HResponse switches on message.argument using these same ids.
                result = UartFrame.buildFrame(0, 98, 0, commandId, 0, ApduCommands.powerOnCommand());
                break;

            case 2: // card power off
                result = UartFrame.buildFrame(0, 99, 0, commandId, 0, ApduCommands.powerOffCommand());
                break;

            case 4: // card serial number
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, ApduCommands.getCsnCommand());
                break;

            case 5: // card ATR
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.getAtrCommand());
                break;

            case 6: // load key
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, ApduCommands.buildWrapCommand(0, lastKeySlot, getKey(lastKeySlot)));
                break;

            case 7: // authenticate block
                // Command 7 picks its key afresh for the current block. The retry path uses
                // command 13 instead, which keeps lastKeySlot and keyType as last set.
                lastKeySlot = getKeyNumForBlock(blockNumber);
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, ApduCommands.emptyApdu4(blockOffset, blockNumber, keyType, lastKeySlot));
                break;

            case 8: // read block
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, ApduCommands.emptyApdu3(blockOffset, blockNumber, tag.getBlockSize()));
                break;

            case 9: // update block
            {
                byte[] chunk = readNextChunk();
                byte[] data = tag.transformData(chunk);
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, ApduCommands.buildUpdateCommand(blockOffset, blockNumber, data));
                break;
            }

            case 10:
                result = UartFrame.buildFrame(0, 255, 0, commandId, 0, ReaderApiCommands.getCommand());
                break;

            case 11:
                result = UartFrame.buildFrame(0, 255, 0, commandId, 0, CardCommands.apiCommand());
                break;

            case 12: // reader reset
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.deviceResetCommand());
                break;

            case 13: // authenticate block with the chosen key
                // This reuses keyType and lastKeySlot exactly as the retry logic left them.
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, ApduCommands.emptyApdu4(blockOffset, blockNumber, keyType, lastKeySlot));
                break;

            case 14: // ntag read
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, ApduCommands.buildWriteCommand(BlockCommands.readBlock(blockNumber)));
                break;

            case 15: // secure channel auth1
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, SecureChannel.getInstance(listener.getContext()).auth1Command());
                break;

            case 16: // secure channel auth2
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, SecureChannel.getInstance(listener.getContext()).auth2Command());
                break;

            case 17: // secure PACS
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, SecureChannel.getInstance(listener.getContext()).getPacsCommand());
                break;

            case 18: // terminate secure channel
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, SecureChannel.getInstance(listener.getContext()).terminateCommand());
                break;

            case 19: // PACS for LF
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, PacsCommands.getPacsForLf());
                break;

            // credential types: enable / disable / read state
            case 20:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.enableMifare());
                break;
            case 21:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.disableMifare());
                break;
            case 22:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.readMifareEnabled());
                break;
            case 23:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.enableFelica());
                break;
            case 24:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.disableFelica());
                break;
            case 25:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.readFelicaEnabled());
                break;
            case 26:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.enableTypeA());
                break;
            case 27:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.disableTypeA());
                break;
            case 28:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.readTypeAEnabled());
                break;
            case 29:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.enableTypeB());
                break;
            case 30:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.disableTypeB());
                break;
            case 31:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.readTypeBEnabled());
                break;
            case 32:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.enableIso15693());
                break;
            case 33:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.disableIso15693());
                break;
            case 34:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.readIso15693Enabled());
                break;
            case 35:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.enableEmv());
                break;
            case 36:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.disableEmv());
                break;
            case 37:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.readEmvEnabled());
                break;
            case 39:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.enablePolling());
                break;
            case 40:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.disablePolling());
                break;
            case 41:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.readPollingEnabled());
                break;
            case 42:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.enableAutoDetect());
                break;
            case 43:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.disableAutoDetect());
                break;
            case 44:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.readAutoDetectEnabled());
                break;
            case 45:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.enableBeep());
                break;
            case 46:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.disableBeep());
                break;
            case 47:
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.readBeepEnabled());
                break;

            case 58: // apply changes
                result = UartFrame.buildFrame(0, 111, 0, commandId, 0, CardCommands.applyChangesCommand());
                break;

            // Ids not listed here, such as 3, 38 or 48 to 57, yield null.
            default:
                break;
        }
        return result;
    }

    @Override
    public byte[] process(byte[] pendingMessage)
    {
        logger.putt("CK51x7Chip.newData\n");

        // The buffer starts at capacity 0 and grows on append. It holds exactly the incoming bytes
        // before getUartFrame parses them.
        ByteArrayBuffer downloadMsgBuffer = new ByteArrayBuffer(0);
        downloadMsgBuffer.append(pendingMessage, 0, pendingMessage.length);
        UartFrame response = UartFrame.getUartFrame(downloadMsgBuffer);
        if (response != null) {
            UartCommand message = response.payload;
            Log.d("RECEIVED/SEND", " < " + HexUtils.toHex(pendingMessage));
            dispatchMessage(message);
        }
        // The buffer contents are returned whether or not a frame was parsed; with no frame,
        // nothing is dispatched.
        return downloadMsgBuffer.toByteArray();
    }

    //execute command with specific Id
    //in general we simply translate command id to specific data frame
    @Override
    protected void executeCommand(int commandId) {
        Log.d(logTag, "sendCommand " + commandId);
        byte[] frame = getCommandData(commandId);
        Log.d("RECEIVED/SEND", " > " + HexUtils.toHex(frame));
        listener.sendData(frame);
    }


	/**
	 * Only slot-change (80) and data-block (128) messages cause action; every other type is only
	 * logged.
	 */
	void dispatchMessage(UartCommand message) {
        // Masking with 0xFF turns the signed byte into 0..255; for example, byte 0x80 becomes 128
        // instead of -128, so case 128 can match.
        int type = message.type &0xFF;
        switch (type) {

            case 80:
                logger.putt("type MSG_TYPE_T2H_SLOT_CHANGE_MSG detected\n");
                handleCardEvent(message);
                break;

            case 99:
                logger.putt("type MSG_TYPE_H2R_CARD_POWER_OFF detected\n");
                break;

            case 98:
                logger.putt("type MSG_TYPE_H2R_CARD_POWER_ON detected\n");
                break;

            case 111:
                logger.putt("type MSG_TYPE_H2R_TRANSFER_BLOCK detected\n");
                break;

            case 101:
                logger.putt("type MSG_TYPE_H2R_GET_READER_STATUS detected\n");
                break;

            case 128:
                logger.putt("type MSG_TYPE_R2H_DATA_BLOCK detected\n");
                handleR2HResponse(message);
                break;

            case 129:
                logger.putt("type MSG_TYPE_R2H_SLOT_STATUS detected\n");
                break;
            case 255:
                logger.putt("type MSG_TYPE_5127_API detected\n");
                break;
            default:
                logger.putt("undefined command type received: %02X!\n", message.type);
        }
	}

	void handleCardEvent(UartCommand message) {
        // A slot change is a short frame (7E, address, type, slot state, FCS, 7E): byte 3 of the
        // raw response holds the state, 2 means removed and 3 means inserted; any other value is
        // ignored.
        switch (message.rawResponse[3] & 0xFF) {
            case 2:
                onCardRemoved();
                break;
            case 3:
                onCardInserted();
                break;
        }
	}
    void onCardInserted() {
        //a new card is accepted only when no card is held and no setup job runs
        if (cardInserted || isInActiveSetupTask()) {
            if (cardInserted) {
                logger.putt("card inserted, BUT we have card! \n");
                listener.showMessage("Please remove card from scanner. Can't handle card again");
            } else {
                logger.putt("card inserted, BUT we in active scanner setup stage! \n");
                listener.showMessage("Please remove card from scanner. Can't handle card during scanner setup stage");
            }
            return;
        }
        logger.putt("card inserted!\n");
        listener.messageCardArrived();

        //request ATR of the card
        executeCommand(5);

        //prepare to handle commands to new card
        authenticatedSectors.clear();
        // Block position and authenticated sectors are cleared for the new card, so no state from
        // the previous card carries over.
        blockNumber = 0;
        blockOffset = 0;

        // The flag is set last. While it stays true, further insert events are refused until a
        // removal clears it.
        cardInserted = true;
    }

    void onCardRemoved() {
        logger.putt("card removed!\n");
        listener.messageCardRemoved();
        cardInserted = false;
        // Removal ends an active job, and also a setup job, with result 3. The tag also loses its
        // verified state.
        if (job != null && job.isActive()) {
            logger.putt("card removed but job is active\n");
            finishJob(3);
        } else {
            logger.putt("card removed task not active\n");
        }
        if (isInActiveSetupTask()) {
            logger.putt("card removed isInActiveScannerSetupTask true\n");
            finishJob(3);
        } else {
            logger.putt("card removed isInActiveScannerSetupTask false\n");
        }

        if (tag != null) {
            tag.setVerified(false);
        }
    }

    public boolean isCardInserted() {
        return cardInserted;
    }
    void processAtr(byte[] data) {
        // Extract ATR for Pcsc Key A based compatible cards
        if ( data != null ) {
            // The ATR is cut to start at the first 0x3B byte. If 0x3B is at index 0, or absent
            // (-1), the data is kept whole; null data goes to createTag unchanged.
            int atrOffset = indexOfByte(data, (byte)0x3b);
            if (atrOffset > 0) {
                data = Arrays.copyOfRange(data, indexOfByte(data, (byte)0x3b), data.length);
            }
        }
        tag = BasicTag.createTag(this, data);
    }

    /**
     * This is a linear scan returning the first index of arg, or -1 when it is absent or the array
     * is empty.
     */
    static int indexOfByte(byte[] data, byte arg) {
        for (int i=0; i<data.length; i++) {
            if (arg == data[i]) {
                return i;
            }
        }
        return -1;
    }

    //last command response is received and ready for processing
    void handleR2HResponse(UartCommand message) {
        ChipErrors response = new ChipErrors(message.body);

        statusWord = response.getStatusWord();
        logger.putt("processR2HTransferCommand: %d\n", message.argument);
        logger.putt("SW1SW2 = %04X\n", statusWord);

        switch (message.argument) {
            case 1:
                logger.putt("response for last command CMD_CARD_POWERON\n" );
                logger.putt("response for last command CMD_CARD_POWERON successfully\n" );
                // Power-on serves two paths. Inside a job it just advances the queue; after an ATR
                // with no job it is the step that reports the discovered tag.
                if (job != null && job.isActive()) {
                    logger.putt("response for last command CMD_CARD_POWERON we are in active job. try to send next cmd\n");
                    if (!processNextCommand()) {
                        finishJob(1);
                    }
                } else {
                    logger.putt("response for last command CMD_CARD_POWERON processPcscAsAtr\n" );
                    listener.messageCardDiscovered(tag);
                }
                break;
            case 5:
                logger.putt("response for last command CMD_CARD_ATR\n" );
                if (statusWord == 0x9000) {
                    logger.putt("response for last command CMD_CARD_ATR successfully\n" );
                    logger.putt("response for last command CMD_CARD_ATR processPcscAsAtr\n" );
                    processAtr(response.getData());
                    
                    // Tags with these read indexes are powered on first (command 1). The power-on
                    // reply then reports the tag when no job is active.
                    if (needsCard(tag)) {
                        //power on the card before it is reported
                        executeCommand(1);
                    } else {
                        listener.messageCardDiscovered(tag);
                    }
                } else {
                    finishJob(0);
                }
                break;

            case 12:
                logger.putt("response for last command CMD_MIB_DEVICE_RESET\n" );
                Log.d(logTag, "response for last command CMD_MIB_DEVICE_RESET");
                if (statusWord == 0x9000) {
                    logger.putt("reader reset successfully\n" );
                    Log.d(logTag, "reader reset successfully");
                    if (!processNextCommand()) {
                        finishJob(1);
                    }
                } else {
                    logger.putt("reader reset NOT successfully\n" );
                    Log.d(logTag, "reader reset NOT successfully");

                    finishJob(0);
                }
                break;

            case 58:
                logger.putt("response for last command CMD_MIB_APPLY_CHANGES\n" );
                Log.d(logTag, "response for last command CMD_MIB_APPLY_CHANGES");
                if (statusWord == 0x9000) {
                    logger.putt("reader apply changes successfully\n" );
                    Log.d(logTag, "reader apply changes successfully");
                    if (!processNextCommand()) {
                        finishJob(1);
                    }
                } else {
                    logger.putt("reader  apply changes NOT successfully\n" );
                    Log.d(logTag, "reader  apply changes NOT successfully");
                    finishJob(0);
                }
                break;


            case 4:
                logger.putt("response for last command CMD_CARD_GET_CSN\n" );
                // A CSN is accepted only with status 0x9000 and non-null data. Its bytes pass
                // through reverseBytes before they are stored on the tag.
                if (statusWord == 0x9000 && response.getData() != null) {
                    logger.putt("CSN received successfully\n" );
                    byte[] newCSN = BasicTag.reverseBytes(response.getData());
                    tag.setDataFromBytes(newCSN);
                    listener.newCSN(tag.getDataHex());


                    if (!processNextCommand()) {
                        finishJob(1);
                    }
                } else {
                    finishJob(0);
                }
                break;

            case 6:
                logger.putt("response for last command CMD_CARD_LOAD_KEYS\n" );
                if (statusWord == 0x9000) {
                    logger.putt("key loaded successfully\n" );
                    // Each successful load pops the next default key and sends command 6 again.
                    // Once the stack is empty it is refilled and the queue continues.
                    byte[] defaultKey = popDefaultKey();
                    if (defaultKey != null) {
                        logger.putt("load next key\n");
                        // List.indexOf compares byte arrays by reference, so the key number is
                        // found only when popDefaultKey returns one of the very arrays held in
                        // DEFAULT_KEYS. Any copy yields -1.
                        int defaultKeyNum = Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(defaultKey);
                        loadKey(defaultKeyNum, defaultKey, false);
                        //try to load next key
                        executeCommand(6);
                    } else {
                        logger.putt("no key to load\n" );
                        resetDefaultKeysStack();
                        if (!processNextCommand()) {
                            finishJob(1);
                        }
                    }
                } else {
                    // After a failed load the key stack is reset, so the next job starts with the
                    // full list.
                    finishJob(0);
                    resetDefaultKeysStack();
                }
                break;

            case 7:
            case 13:
                logger.putt("response for last command CMD_CARD_AUTH\n" );
                if (statusWord == 0x9000) {
                    // The sector is the block divided by the sector size. For example, block 10
                    // with a sector size of 4 is sector 2, and every block of that sector counts
                    // as authenticated from now on.
                    int sector = blockNumber/tag.getSectorSize();
                    logger.putt(
                            "response for last command CMD_CARD_AUTH sector = %d is authenticated\n", sector);
                    authenticatedSectors.put(blockNumber / tag.getSectorSize(), true);
                    // On success the key type and default key stack are reset, so the next sector
                    // starts again with key A and the first default key.
                    keyType = 0x60; //reset key type
                    resetDefaultKeysStack();
                    if (!processNextCommand()) {
                        finishJob(1);
                    }
                } else if (statusWord == 0x6982) {
                    // Authentication is refused, so the next key is tried. Key A is tried with
                    // every default key still on the stack, then key B with a fresh stack. Only
                    // when both are exhausted does the job fail.
                    if (keyType == 0x60) {
                        logger.putt("failed to authenticate block with KEY A, try different key for A\n");
                        //try next key for A authentication type
                        byte[] newKey = popDefaultKey();
                        if (newKey != null) {
                            logger.putt("failed to authenticate block, try different key for KEY A\n");
                            //we have new key to use
                            lastKeySlot = Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(newKey);
                            logger.putt("failed to authenticate block, try different key for KEY A keyNum =%d\n", lastKeySlot);

                        } else {
                            logger.putt("failed to authenticate block with KEY A, no default key for A TRY for B\n");
                            //if no key for A try key B for same block
                            keyType = 0x61;
                            resetDefaultKeysStack();
                            byte[] newKeyB = popDefaultKey();
                            lastKeySlot = Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(newKeyB);
                            logger.putt("failed to authenticate block with KEY A, no default key for A TRY for B keyNum =%d \n", lastKeySlot);
                        }

                        // Command 13 is sent rather than 7 because 7 would overwrite lastKeySlot
                        // through getKeyNumForBlock and discard the key chosen above.
                        executeCommand(13);
                    } else if (keyType == 0x61) {
                        logger.putt("failed to authenticate block with KEY B, try different key for B\n");
                        byte[] newKey = popDefaultKey();
                        if (newKey != null) {
                            logger.putt("failed to authenticate block, try different key for KEY B\n");
                            //we have new key to use
                            lastKeySlot = Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(newKey);
                            logger.putt("failed to authenticate block, try different key for KEY B keyNum =%d \n", lastKeySlot);
                            //try again to authenticate with different key
                            executeCommand(13);
                        } else {
                            logger.putt("failed to authenticate block with both keys\n");
                            keyType = 0x60;
                            //no default keys left
                            finishJob(0);
                        }
                    }
                } else if (statusWord == 0x6282) {
                    // A wrong-address status ends the job with result 0 and no key retry; the log
                    // reads it as the end of user memory.
                    logger.putt("Wrong address for authentication, seems we reached end of user memory\n");
                    finishJob(0);
                } else {
                    finishJob(0);
                }
                break;
            case 14:
                logger.putt("response for last command CMD_CARD_NTAG_READ\n" );
                // fall through
            case 8:
                logger.putt("response for last command CMD_CARD_READ_BIN\n" );

                if (statusWord == 0x9000) {
                    tag.onDataReceived(blockNumber, response.getData());
                    logger.putt("data block %d received\n", blockNumber);
                    logger.putHex(response.getData());
                    blockNumber = tag.getNextUserMemoryBlock(blockNumber);
                    logger.putt("next block %d\n", blockNumber);
                    // A negative next block means the last user memory block has been read.
                    if (blockNumber < 0) {
                        logger.putt("All user data was read successfully\n");
                        onReadComplete();
                    } else {
                        // For a block that needs authentication, the queue gets power-on (only for
                        // a locked tag), then authenticate, then read, in that order. The first
                        // queued command is sent at once.
                        if (isAuthenticationRequired(blockNumber)) {
                            if (tag.isLocked()) {
                                logger.putt("CMD_CARD_READ_BIN add power ON card cmd\n");
                                queue.enqueue(1);
                            }
                            logger.putt("CMD_CARD_READ_BIN add authenticate new block %d cmd\n", blockNumber);
                            queue.enqueue(7);
                        }
                        queue.enqueue(8);
                        executeCommand(queue.dequeue());
                    }
                } else {
                    // A failed read still finishes with result 1 when some data is already
                    // buffered, so a partial read counts as success; with an empty buffer the
                    // result is 0.
                    int type = 0;
                    if (tag.getBufferHex().length() > 0) {

                        type = 1;
                    }
                    finishJob(type);
                }
                break;

            case 9:
                logger.putt("response for last command CMD_CARD_UPDATE_BIN\n" );
                if (statusWord == 0x9000) {
                    writeKeyBRetried = false;
                    if (hasMoreData()) {
                        // The write walks blocks with getNextBlock while readNextChunk still has
                        // data. A next block of 0 or below is treated as end of memory, so the job
                        // fails with data left unwritten.
                        blockNumber = tag.getNextBlock(blockNumber);
                        if (blockNumber > 0) {
                            if (isAuthenticationRequired(blockNumber)) {
                                if (tag.isLocked()) {
                                    logger.putt("CMD_CARD_UPDATE_BIN add power ON card cmd\n");
                                    queue.enqueue(1);
                                }
                                logger.putt("CMD_CARD_UPDATE_BIN try to authenticate new block %d\n", blockNumber);
                                queue.enqueue(7);
                            }
                            queue.enqueue(9);
                            executeCommand(queue.dequeue());
                        } else {
                            logger.putt("End of memory reached, not all data written\n");
                            finishJob(0);
                        }
                    } else {
                        logger.putt("All user data was written successfully\n");
                        onWriteComplete();
                    }
                } else if (statusWord == 0x6f00) {
                    // A write refused with key A is retried once on the same block: key type B is
                    // set, then the block is authenticated again and the update is resent. A
                    // refusal with key B fails the job and puts the key type back to A.
                    if (keyType == 0x60 && !writeKeyBRetried) {
                            logger.putt("failed to write data, try different authentication\n");
                            //try different authentication type
                            keyType = 0x61;
                            writeKeyBRetried = true;

                            // The order matters: authentication (7) must reach the card before the
                            // update (9) for the same blockNumber.
                            queue.enqueue(7);
                            queue.enqueue(9);
                            executeCommand(queue.dequeue());
                    } else {
                        logger.putt("failed to write data with both keys\n");
                        keyType = 0x60;
                        writeKeyBRetried = false;
                            finishJob(0);
                    }
                } else {
                    logger.putt("unable to write data block #%d\n", blockNumber);
                    finishJob(0);
                }
                break;

            case 19:

                logger.putt("response for last command CMD_CARD_GET_PACS_FOR_LF\n" );
                if (statusWord == 0x9000) {
                    logger.putt("CMD_CARD_GET_PACS_FOR_LF received successfully\n" );
                    byte[] PACS  = response.getData();
                    // A success status with no data finishes with result 2, as distinct from a
                    // failed status, which gives 0.
                    if (PACS != null) {
                        Log.d(logTag, "CK51x7Chip CMD_CARD_GET_PACS_FOR_LF successfully newPACS PACS\n");
                        listener.newPACS(PACS);
                        if (!processNextCommand()) {
                            finishJob(1);
                        }
                        }
                    else {
                        Log.d(logTag, "CK51x7Chip CMD_SECURE_GET_PACS Can't get PACS\n" );
                        finishJob(2);
                    }
                 }
                else {
                    finishJob(0);
                 }
                break;
            case 15:
            {
                logger.putt("CK51x7Chip AUTH1 response for last command CMD_SECURE_CHANNEL_AUTH1\n" );
                if (statusWord == 0x9000) {
                    logger.putt("CK51x7Chip AUTH1 reader respose successfully\n" );
                    // A success status alone is not enough; the secure channel must also accept
                    // the reply body before the queue goes on.
                    if (SecureChannel.getInstance(listener.getContext()).parseAuth1Response(message.body) ) {
                        logger.putt("CK51x7Chip AUTH1 reader parse responseOK. send next cmd\n" );
                        Log.d(logTag, "CK51x7Chip AUTH1  responseOK");
                        if (!processNextCommand()) {
                            finishJob(1);
                        }
                    }
                    else {
                        logger.putt("CK51x7Chip AUTH1 reader parse response not OK. END TASK\n" );
                        Log.d(logTag, "CK51x7Chip AUTH1  not OK. END TASK");
                        finishJob(0);
                    }
                }
                else {
                    logger.putt("CK51x7Chip AUTH1 reader response not OK. END TASK\n" );
                    Log.d(logTag, "CK51x7Chip AUTH1  response not OK. END TASK");
                    finishJob(0);
                }
                break;
            }

            case 16:
            {
                logger.putt("CK51x7Chip AUTH2 response for last command CMD_SECURE_CHANNEL_AUTH2\n" );
                Log.d(logTag, "CK51x7Chip AUTH2 response for last command CMD_SECURE_CHANNEL_AUTH2");
                if (statusWord == 0x9000) {
                    logger.putt("CK51x7Chip AUTH2 reader respose successfully\n" );
                    Log.d(logTag, "CK51x7Chip AUTH2 reader respose successfully");
                    if (SecureChannel.getInstance(listener.getContext()).parseAuth2Response(message.body) ) {
                        logger.putt("CK51x7Chip AUTH2 reader SECURE_CHANNEL_AUTH2 responseOK.end task\n" );
                        Log.d(logTag, "CK51x7Chip AUTH2 reader respose successfully, parse OK end task");
                        if (!processNextCommand()) {
                            finishJob(1);
                        }
                    }
                    else {
                        logger.putt("CK51x7Chip AUTH2 reader parse response not OK. END TASK\n" );
                        Log.d(logTag, "CK51x7Chip AUTH2 reader response not OK. END TASK");
                        finishJob(0);
                    }
                }
                else {
                    logger.putt("CK51x7Chip AUTH2 reader response not OK. END TASK\n" );
                    Log.d(logTag, "CK51x7Chip AUTH2 reader response not OK. END TASK");
                    finishJob(0);
                }
                break;
            }


            case 17:
            {
                logger.putt("CK51x7Chip response for last command CMD_SECURE_GET_PACS\n" );
                if (statusWord == 0x9000)
                {
                    logger.putt("CK51x7Chip reader respose CMD_SECURE_GET_PACS successfully\n" );
                    Log.d(logTag, "CK51x7Chip CMD_SECURE_GET_PACS successfully\n");
                    byte[] PACS = SecureChannel.getInstance(listener.getContext()).parsePacsResponse(message.body);
                if (PACS != null) {
                    Log.d(logTag, "CK51x7Chip CMD_SECURE_GET_PACS successfully newPACS PACS\n");
                    listener.newPACS(PACS);
                    if (!processNextCommand()) {
                        finishJob(1);
                    }
                }
                else {
                    Log.d(logTag, "CK51x7Chip CMD_SECURE_GET_PACS Can't get PACS\n" );
                    finishJob(2);
                }
            } else{
                logger.putt("CK51x7Chip reader response CMD_SECURE_GET_PACS not OK. END TASK\n" );
                Log.d(logTag, "CK51x7Chip CMD_SECURE_GET_PACS not OK. END TASK\n" );
                finishJob(0);
            }
                break;
        }

            case 18:
            {
                logger.putt("CK51x7Chip response for last command CMD_TERMINATE_SECURE_CHANNEL\n" );
                if (statusWord == 0x9000)
                {
                    Log.d(logTag, "CK51x7Chip CMD_TERMINATE_SECURE_CHANNEL reader response successfully\n");
                    logger.putt("CK51x7Chip CMD_TERMINATE_SECURE_CHANNEL reader response successfully\n" );
                    if (!processNextCommand()) {
                        finishJob(1);
                    }
                }
                else {
                    Log.d(logTag, "CK51x7Chip CMD_TERMINATE_SECURE_CHANNEL reader response not OK. END TASK\n" );
                    logger.putt("CK51x7Chip CMD_TERMINATE_SECURE_CHANNEL reader response not OK. END TASK\n" );
                    finishJob(0);
                }
                break;
            }
            // enable / disable credential types
            case 20:
            case 21:
            case 23:
            case 24:
            case 26:
            case 27:
            case 29:
            case 30:
            case 32:
            case 33:
            case 35:
            case 36:
            case 39:
            case 40:
            case 42:
            case 43:
            case 45:
            case 46:
                logger.putt("response for last command Credential Types %d\n",message.argument);
                Log.d(logTag, "response for last command Credential Types"+message.argument);
                if (statusWord == 0x9000)
                {
                    logger.putt("Credential Types successfully\n");
                    Log.d(logTag, "Credential Types successfully");
                    if (!processNextCommand()) {
                        finishJob(1);
                    }
                }
                else {
                    logger.putt("Credential Types NOT successfully\n");
                    Log.d(logTag, "Credential Types NOT successfully");
                    finishJob(0);
                }
                break;

            // read credential type states
            case 22:
            case 25:
            case 28:
            case 31:
            case 34:
            case 37:
            case 41:
            case 44:
            case 47:
                if (statusWord == 0x9000)
                {
                    logger.putt("read Credential Typescmd successfully %d\n",message.argument);
                    if (response.getData() != null && response.getData().length > 0) {
                        Log.d(logTag, "CK51x7Chip read Credential Typescmd state successfully \n");
                        logger.putt("read Credential Typescmd state successfully \n");
                        int len = response.getData().length;
                        // Only the last byte of the reply carries the state: 0x00 means disabled
                        // and any other value means enabled.
                        byte lastByte = response.getData()[len-1];
				if (lastByte == 0x00) {
                            Log.d(logTag, "CK51x7Chip Credential Typesstate successfully(disabled) "+message.argument);
                            logger.putt("Credential Types%d disabled\n",message.argument);
                            updateContactlessStructure(contactlessStructure, message.argument, false );
                        }
                        else {
                            Log.d(logTag, "CK51x7Chip Credential Typesstate successfully(enabled) "+message.argument);
                            logger.putt("Credential Types %d enabled\n",message.argument);
                            updateContactlessStructure(contactlessStructure, message.argument, true );
                        }
                        }
                    // dequeue returns -1 once all nine read commands are answered. Only then is
                    // the filled structure handed to the listener and the job moved on to its next
                    // card event.
                    int commandId = queue.dequeue();
                    if (commandId != -1) {
                        executeCommand(commandId);
                    }
                    else
                    {
                        // contactlessStructure is filled in place by the replies; it must already
                        // exist when the first reply arrives.
                        listener.contactlessConfigRead(contactlessStructure);
                        int cardEventId = job.dequeue();
                        if (cardEventId >= 0) {
                            queue.stop();
                            onCardEvent(cardEventId);
                        } else {
                            finishJob(1);
                        }
                    }
                }
                else {
                    logger.putt("read Credential Typescmd response not ok\n");
                    finishJob(0);
                }
                break;
        }
    }

	private void onReadComplete() {

		logger.putt("Data was read successfully\n");

		// getCapacity is compared with the card event ids passed to onCardEvent. A value of 9
		// takes the tag-info path, which decides whether reading or writing goes on.
		if (queue.getCapacity() == 9) {
			handleTagInfo(1);
		} else if (job.isActive() && job.getJobId() == 131) {
			// Job 131 ends with a compare of the raw tag data against the buffer just read back; a
			// mismatch finishes with result 0.
			boolean validate = BasicTag.verifyWrite(tag.getRawData(), tag.getBufferBytes());
            if (validate) {
                finishJob(1);
            } else {
                finishJob(0);
            }
		} else {
            int cardEventId = job.dequeue();
            if (cardEventId >= 0) {
                queue.stop();
                onCardEvent(cardEventId);
            } else {
                finishJob(1);
            }
		}
	}

	private void onWriteComplete() {
		logger.putt("All data was write successfully , job id= %d\n", job.getJobId());
		int commandId = queue.dequeue();
		if (commandId >= 0) {
			executeCommand(commandId);
		} else {
			int cardEventId = job.dequeue();
			if (cardEventId >= 0) {
				// Before job 131 runs its next card event, the tag is prepared for an NDEF read.
				// This switches the next event from writing to reading back.
				if (job.getJobId() == 131) {
					tag.prepareNdefRead();
				}
                queue.stop();
				onCardEvent(cardEventId);
			} else {
                finishJob(1);
            }
		}
	}


    /**
     * These are read indexes 1, 2, 3, 4, 7, 8, 10 and 11; all others are reported straight after
     * the ATR.
     */
    boolean needsCard(BasicTag tag) {
        return (tag.getReadIndex() ==  4 ||
                tag.getReadIndex() ==  1 ||
                tag.getReadIndex() ==  2 ||
                tag.getReadIndex() ==  3 ||
                tag.getReadIndex() ==  10 ||
                tag.getReadIndex() ==  7 ||
                tag.getReadIndex() ==  8 ||
                tag.getReadIndex() ==  11);
    }
    //returns status word of most recent issued APDU-command
    public  int getStatusWord() {
        return statusWord;
    }
    @Override
    public void loadKey(int keyNum, byte[] key, boolean write) {
        super.loadKey(keyNum, key, write);
    }

    /**
     * Jobs 101, 104 and 105 count as setup; while one is active, card inserts are refused. The
     * non-short-circuit | gives the same result as || here.
     */
    private boolean isInActiveSetupTask() {
        if (job != null && job.isActive()) {
            boolean res = job.getJobId() == 104
                    | job.getJobId() == 105
                    | job.getJobId() == 101;
            return res;
        }
        return false;
    }
    @Override
	public void onCardEvent(int commandId) {
        logger.putt("CK51x7Chip startTask: %d\n", commandId);

        // Only one command queue runs at a time. A running queue reporting 1 is replaced, any
        // other running queue makes this call return without starting.
        if (queue == null) {
            queue = new CommandQueue(this, commandId);
        } else if (queue.isRunning()) {
            if (queue.getCapacity() == 1) {
                queue.stop();
                queue = new CommandQueue(this, commandId);
            } else {
                logger.putt("unable to start new task, because there is another task in process: %d\n", queue.getCapacity());
                return;
            }
        } else {
            queue = new CommandQueue(this, commandId);
        }

        long sleepTime = 0;
        writeKeyBRetried = false;

        switch (commandId) {

            case 1:
                loadDefaultKeys();
                queue.enqueue(6);
                break;
            case 2:
                queue.enqueue(4);
                break;
            case 3:
            case 9:
                blockNumber = tag.getStartBlock();
                blockOffset = 0;
                // Tags with read index 8 are read without authentication or power-on.
                if (tag.getReadIndex() == 8) {
                    queue.enqueue(8);
                } else {
                    if (isAuthenticationRequired(blockNumber)) {
                        if (tag.isLocked()) {
                            logger.putt("TASK_GET_USER_DATA add power ON card cmd\n");
                            queue.enqueue(1);
                        }
                        queue.enqueue(7);
                    }
                    queue.enqueue(8);
                }
                break;
            case 4:
                offset = 0;
                data = tag.getUserData().clone();
                blockNumber = tag.getMaxWriteSize();
                blockOffset = 0;
                if (isAuthenticationRequired(blockNumber)) {
                    if (tag.isLocked()) {
                        logger.putt("TASK_UPDATE_USER_DATA add power ON card cmd\n");
                        queue.enqueue(1);
                    }
                    queue.enqueue(7);
                }
                queue.enqueue(9);
                break;
            case 19:
                Log.d(logTag, "TASK_SETUP_CONTACTLESS_CONFIG");
                applyConfigCommands(queue, contactlessConfig);
                break;
            case 18:
                Log.d(logTag, "TASK_READ_CONTACTLESS_CONFIG");
                readConfigCommands(queue);
                break;

            case 20:
                logger.putt("CK51x7Chip startTask TASK_GET_PACS_LF \n" );
                queue.enqueue(19);
                break;
            case 13:
                logger.putt("CK51x7Chip startTask TASK_TERMINATE_SECURE_CHANNEL \n" );
                queue.enqueue(18);
                break;
            case 11:
                logger.putt("CK51x7Chip startTask TASK_SET_SECURE_CHANNEL \n" );
                queue.enqueue(15);
                queue.enqueue(16);
                break;
            case 12:
                logger.putt("CK51x7Chip startTask TASK_GET_PACS \n" );
                queue.enqueue(17);
                break;
            case 10:
                queue.enqueue(12);
                break;
            case 17:
                logger.putt("CK51x7Chip startTask TASK_MIB_APPLY_CHANGES \n" );
                queue.enqueue(58);
                break;


            case 7:
                offset = 0;
                data = tag.getUserData().clone();
                blockNumber = tag.getMaxWriteSize();
                blockOffset = 0;
                if (isAuthenticationRequired(blockNumber)) {
                    if (tag.isLocked()) {
                        logger.putt("TASK_SET_MIFARE_ACCESSBITS add power ON card cmd\n");
                        queue.enqueue(1);
                    }
                    queue.enqueue(7);
                }
                // Events 7 and 8 read the block (8) before updating it (9), all under one
                // authentication.
                queue.enqueue(8);
                queue.enqueue(9);
                break;
            case 8:
                offset = 0;
                data = tag.getUserData().clone();
                blockNumber = tag.getMaxWriteSize();

                blockOffset = 0;
                if (isAuthenticationRequired(blockNumber)) {
                    if (tag.isLocked()) {
                        logger.putt("TASK_SET_MIFARE_KEY_A add power ON card cmd\n");
                        queue.enqueue(1);
                    }
                    queue.enqueue(7);
                }
                queue.enqueue(8);
                queue.enqueue(9);
                break;
            case 21:
                logger.putt("CK51x7Chip startTask TASK_DO_TAG_LOCK \n" );
                tag.setLockTagParameters();
                data = tag.getUserData();
                if (data == null) {
                    finishJob(5);
                } else {
                    data = data.clone();
                    offset = 0;
                    blockNumber = tag.getMaxWriteSize();
                    blockOffset = 0;
                    queue.enqueue(9);
                }
                break;
            case 22:
                // Event 22 delays its first command by 1500 ms on a Timer thread. In job 104 it
                // comes right after the reader reset (event 10), and the delay runs on the Timer
                // thread so this thread is not blocked.
                sleepTime = 1500;
                loadDefaultKeys();
                queue.enqueue(6);
                break;

        }
        Log.d(logTag, "startTask");
        queue.start();
        //check queue
        final int nextCommand = queue.dequeue();
        // A card event that queued nothing stops the queue without sending any command.
        if (nextCommand < 0) {
            queue.stop();
        } else {
            if (sleepTime > 0) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        executeCommand(nextCommand);
                        timer.cancel();
                    }
                }, sleepTime);
            } else {
                executeCommand(nextCommand);
            }
        }
	}

    @Override
    public void setSectorKey(int sector, int keyNum) {
        setKeyForSector(sector, keyNum);
    }
    private void handleTagInfo(int type) {
        logger.putt("CK51x7Chip  handleTagInfoData\n" );
        // Type 0 finishes with result 4. Otherwise the buffered tag-info blocks decide the next
        // step.
        if (type == 0) {
            logger.putt("CK51x7Chip handleTagInfoData done with result: %d\n", type);
            finishJob(4);
        } else {
            String dataHex = getTag().getBufferHex();
            if (dataHex == null) return;
            logger.putt("CK51x7Chip  handleTagInfoData = %s\n",dataHex );
            byte[] buffer;
            buffer =  getTag().getBufferBytes();

            getTag().parseTagDataInfoBlocks(buffer);

            //if tag info showed that we can write - do it
            if (getTag().isNdefValid()) {
                logger.putt("CK51x7Chip  handleTagInfoData ta show that we can write\n" );
                // If the tag info marks NDEF as valid, the next card event runs: jobs 102 and 103
                // prepare a read, jobs 129 to 131 prepare a write.
                int cardEventId = job.dequeue();
                if (cardEventId >= 0) {
                    queue.stop();
                    if ((job.getJobId() == 103) || (job.getJobId() == 102))
                        tag.prepareRead();
                    else if (job.getJobId() == 130 || job.getJobId() == 129 || job.getJobId() == 131)
                        tag.prepareWrite();
                    onCardEvent(cardEventId);
                } else {
                    finishJob(1);
                }
            } else {
                //we can't write so we check fo read
                logger.putt("CK51x7Chip  TASK_GET_TAG_INFO_DATA_BLOCKS we can't write so we check fo read \n");
                int cardEventId = job.dequeue();
                if (cardEventId >= 0) {
                    queue.stop();
                    // Without valid NDEF info, write jobs finish with -13, while read jobs still
                    // go on to their next event.
                    if (job.getJobId() == 129 || job.getJobId() == 130 || job.getJobId() == 131) {
                        finishJob(-13);
                    } else {
                        if ((job.getJobId() == 103) || (job.getJobId() == 102))
                            tag.prepareRead();
                        else if (job.getJobId() == 130 || job.getJobId() == 129)
                            tag.prepareWrite();
                        onCardEvent(cardEventId);
                    }
                } else {
                    finishJob(1);
                }
            }
        }
    }

    @Override
    public int getKeyNumForBlock(int blockNumber) {
        logger.putt("CK51x7Chip getKeyForBlock block = %d\n",blockNumber );
        Integer keyNum = m_BlockMap.get(blockNumber);
        if (keyNum != null) {
            logger.putt("CK51x7Chip getKeyForBlock m_BlockMap has key block =%d \n",blockNumber);
        } else {

            //if this is first block of sector try to find key for sector
            if (blockNumber % tag.getSectorSize() == 0) {
                // The sector key map is consulted only for the first block of a sector. For
                // example, with sector size 4, block 8 looks up sector 2, but block 9 does not.
                keyNum = m_SectorMap.get(blockNumber / tag.getSectorSize());
                if (keyNum != null) {
                    logger.putt("CK51x7Chip getKeyForBlock m_SectorMap has key block =%d\n",blockNumber );
                    return keyNum;
                }
            }
            // Without a mapped key, the next default key is taken, which consumes it from the
            // stack. Once the stack is empty, defaultKeyNum is used.
            byte[] defaultKey = popDefaultKey();
            if (defaultKey != null) {
                logger.putt("CK51x7Chip getKeyForBlock getNextDefaultKey\n");
                keyNum = Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(defaultKey);
                logger.putt("CK51x7Chip getKeyForBlock getNextDefaultKey keyNum =%d\n", keyNum);
            } else {
                keyNum = defaultKeyNum;
            }
        }
        return keyNum;
    }
    public void setContactlessConfig(RS4ContactlessConfig config) {
        if (config != null) {
            Log.d(logTag, "config != null");
            contactlessConfig = config;
            // Job 104 applies the stored config (19), then sends apply changes (17), resets the
            // reader (10), and after a delay loads keys (22).
            notifyChip(104);
        } else {
            Log.d(logTag, "config == null");
        }
    }
    public void startContactlessConfigRead() {
        Log.d(logTag, "startRS4ContactlessConfigReading");
        logger.putt("CK51x7Chip startRS4ContactlessConfigReading\n" );
        // A fresh structure is used for each read so that no state from an earlier read remains.
        if (job == null || !job.isActive()) {
            contactlessStructure = new RS4ContactlessConfig();
        }
        notifyChip(105);
    }
    private void applyConfigCommands(CommandQueue queue, RS4ContactlessConfig config) {
        // Each credential type has three ids in a row: enable, disable, read. For example, Mifare
        // uses 20, 21 and 22, so exactly one of each pair is sent.
        queue.enqueue(config.getMifareEnabled() ? 20 : 21);
        queue.enqueue(config.getFelicaEnabled() ? 23 : 24);
        queue.enqueue(config.getTypeAEnabled() ? 26 : 27);
        queue.enqueue(config.getTypeBEnabled() ? 29 : 30);
        queue.enqueue(config.getIso15693Enabled() ? 32 : 33);
        queue.enqueue(config.getEmvEnabled() ? 35 : 36);
        queue.enqueue(config.getPollingEnabled() ? 39 : 40);
        queue.enqueue(config.getAutoDetectEnabled() ? 42 : 43);
        queue.enqueue(config.getBeepEnabled() ? 45 : 46);
    }
    private void readConfigCommands(CommandQueue queue) {
        // These are the read ids, the third of each triple; updateContactlessStructure maps each
        // one back to its setter.
        queue.enqueue(22);
        queue.enqueue(25);
        queue.enqueue(28);
        queue.enqueue(31);
        queue.enqueue(34);
        queue.enqueue(37);
        queue.enqueue(41);
        queue.enqueue(44);
        queue.enqueue(47);
    }
    void updateContactlessStructure(RS4ContactlessConfig administration, int commandId, boolean enabled) {
        logger.putt("CK51x7Chip updateContaclessStructure %d result %b\n", commandId, enabled);
        Log.d(logTag, "updateContaclessStructure " + commandId + " result " + enabled);

        switch (commandId) {
            case 22:
                administration.setMifareEnabled(enabled);
                break;
            case 25:
                administration.setFelicaEnabled(enabled);
                break;
            case 28:
                administration.setTypeAEnabled(enabled);
                break;
            case 31:
                administration.setTypeBEnabled(enabled);
                break;
            case 34:
                administration.setIso15693Enabled(enabled);
                break;
            case 37:
                administration.setEmvEnabled(enabled);
                break;
            case 41:
                administration.setPollingEnabled(enabled);
                break;
            case 44:
                administration.setAutoDetectEnabled(enabled);
                break;
            case 47:
                administration.setBeepEnabled(enabled);
                break;
        }
    }
    @Override
    public void notifyChip(int jobId) {
        logger.putt("JCP05Chip startJob: %d\n", jobId);
        // Only one job runs at a time; a request made while a job is active is dropped.
        if (job == null) {
            job = new Job(jobId);
        } else {
            if (job.isActive()) {
                logger.putt("unable to start new job, because there is another job in process: %d\n", job.getJobId());
                return;
            } else {
                job = new Job(jobId);
            }
        }

        // create commands sequence and push first card event event to the job
        switch (jobId) {
            case 101:
                job.enqueue(1);
                break;
            case 102:
            case 103:
                // Read indexes 1, 3, 8 and 10 get the tag-info read (9) before the data read (3).
                // Index 4 reads directly, and any other index finishes with result 6.
                if (tag.getReadIndex() == 1 || tag.getReadIndex() == 8 || tag.getReadIndex() == 3 || tag.getReadIndex() == 10) {
                    job.enqueue(9);
                    job.enqueue(3);
                } else if (tag.getReadIndex() == 4) {
                    job.enqueue(3);
                } else {
                    finishJob(6);
                    return;
                }
                break;
            case 104:
                // The order is fixed: config commands, apply changes, reset, then delayed key
                // loading.
                job.enqueue(19);
                job.enqueue(17);
                job.enqueue(10);
                job.enqueue(22);
                break;
            case 105:
                job.enqueue(18);
                break;
            case 106:
                job.enqueue(20);
                break;
            case 107:
                job.enqueue(10);
                break;
            case 108:
                job.enqueue(2);
                break;
            case 109:
                job.enqueue(11);
                job.enqueue(12);
                job.enqueue(13);
                break;
            case 110:
                job.enqueue(21);
                break;
            case 129:
            case 130:
                if (tag.getReadIndex() == 1 || tag.getReadIndex() == 8 || tag.getReadIndex() == 3 || tag.getReadIndex() == 10) {
                    job.enqueue(9);
                    job.enqueue(4);
                } else if (tag.getReadIndex() == 4) {
                    job.enqueue(4);
                } else {
                    finishJob(6);
                    return;
                }
                break;
            case 131:
                job.enqueue(4);
                break;

        }
        BasicChip.logger.putt("startJob:\n");
        job.startJob();

        // The first card event starts at once; later ones are pulled from the job as each queue
        // completes. A job with no events finishes with result 0.
        int cardEventId = job.dequeue();
        if (cardEventId != -1) {
            onCardEvent(cardEventId);
        } else {
            finishJob(0);
        }

    }
    public void startTagRead() {
        notifyChip(101);
    }
}
