package com.garrobex.reader.ck51;

import android.util.Log;

import com.garrobex.chip.BasicChip;
import com.garrobex.chip.BasicTag;
import com.garrobex.chip.ChipListener;
import com.garrobex.chip.Job;
import com.garrobex.chip.ReaderHost;
import com.garrobex.chip.TagMifareClassic;
import com.garrobex.chip.TagNdef256;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Drives the reader in three layers. A job (notifyChip) is a list of tasks, each task
 * (onCardEvent) fills a command queue, and each reply in handleResponse either sends the next
 * queued command or moves on to the next job task.
 */
public class CK51x7Chip extends BasicChip implements ReaderHost {

	private boolean enabled;
    /**
     * Selects which MIFARE key is tried, with true meaning key A. Retries switch it to false once
     * the key A candidates run out.
     */
    protected boolean useKeyA = true;
    /**
     * Current block or byte position for reads and writes. A negative value from the tag means
     * there are no more blocks.
     */
    protected int blockIndex = 0;
    protected int retryCount = 0;
    /**
     * Where the chunk of the last Classic block write began, so a write retried with another key sends that block again.
     */
    private int writeOffset;

    /**
     * Sent as the first payload byte of command -112.
     */
    byte keySlot = 1;
	byte[] zeroBlock = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private ReaderFlags currentFlags;
	/**
	 * UID from the last 15693 inventory, kept in the reader's byte order because command 95 sends
	 * it back unchanged.
	 */
	private byte[] lastCsn;
	/**
	 * Static, so every instance shares it.
	 */
	private static boolean removePending;

    public CK51x7Chip(ChipListener listener) {

        super(listener);

        logger.putt("CK51x7Chip chip object created\n");
    }

    /**
     * Option1 to Option5 map to bits 0 to 4. Polling flags (true, true, true, false, false) encode
     * as 0x07, (true, false, false, false, false) as 0x01, and all false as 0x00.
     */
    byte encodeFlags(ReaderFlags flags) {
        byte b = 0x00;
        if (flags.isOption1()) {
            b = 0x01;
        }
        if (flags.isOption2()) {
            b |= 0x02;
        }
        if (flags.isOption3()) {
            b |= 0x04;
        }
        if (flags.isOption4()) {
            b |= 0x08;
        }
        if (flags.isOption5()) {
            b |= 0x10;
        }

        return b;
    }

    /**
     * Builds the frame for a queue code at send time, so it uses the blockIndex, key state and tag
     * current at that moment. Unknown codes return null.
     */
    public byte[] getCommandData(int command) {

        byte[] sendData = null;

        logger.putt("getCommandData: %d\n",command);
        switch (command) {
            case -128:
                sendData = LongUartFrame.buildFrame(-128, 0, null);
                break;

            case -112:
                // Payload is keySlot followed by 16 zero bytes, 17 bytes in all.
                sendData = LongUartFrame.buildFrame(-112, 0, new byte[]{keySlot, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
                break;

            case -104:
                sendData = LongUartFrame.buildFrame(-104, 0, TagDesfireJmy600.CMD_SELECT_APP);
                break;

            case -92:
                sendData = LongUartFrame.buildFrame(-92, 0, TagDesfireJmy600.buildWriteCommand(blockIndex));
                break;

            // Task 5 goes out as frame command 20 with the single byte 2.
            case 5:
                sendData = LongUartFrame.buildFrame(20, 0, new byte[]{2});
                break;

            case 16:
                sendData = LongUartFrame.buildFrame(16, 0, null);
                break;

            case 17:
                sendData = LongUartFrame.buildFrame(17, 0, new byte[]{encodeFlags(currentFlags)});
                break;

            case 30:
                sendData = LongUartFrame.buildFrame(30, 0, new byte[]{8});
                break;

            case 32:
                sendData = LongUartFrame.buildFrame(32, 0, new byte[]{0});
                break;

            case 33:
                sendData = LongUartFrame.buildFrame(33, 0, buildAnticollisionFrame(tag, useKeyA, lastKeySlot));
                break;

            case 34:

                writeOffset = offset;
                byte[] frameData2 = buildSelectFrame(tag);

                sendData = LongUartFrame.buildFrame(34, 0, buildReadBlockFrame(tag, useKeyA, lastKeySlot, frameData2));
                break;

            case 45:
                sendData = LongUartFrame.buildFrame(45, 0, buildHeaderFrame(lastKeySlot, getKey(lastKeySlot)));
                break;

            case 50:
                sendData = LongUartFrame.buildFrame(50, 0, null);
                break;

            case 65:
                sendData = LongUartFrame.buildFrame(65, 0, new byte[]{(byte) blockIndex});
                break;

            case 66:

                byte[] frameData0 = buildSelectFrame(tag);

                sendData = LongUartFrame.buildFrame(66, 0, buildSelectFrameWithUid(tag, frameData0));
                break;

            case 84:
                sendData = LongUartFrame.buildFrame(84, 0, buildStartFrame(tag));
                break;

            case 85:

                byte[] frameData_1 = buildSelectFrame(tag);

                sendData = LongUartFrame.buildFrame(85, 0, buildKeyFrame(tag, frameData_1));
                break;

            case 92:
                sendData =  LongUartFrame.buildFrame(92, 0, null);
                break;

            case 95:

                // Without a UID from an earlier inventory, no frame is built and null is returned.
                if (lastCsn != null)
                    sendData =  LongUartFrame.buildFrame(95, 0, lastCsn);

                break;

            default:
                logger.putt("CK51x7Chip.getCommandData command not found\n");
                break;
        }

        return sendData;
    }



    private byte[] buildSelectFrame(BasicTag tag) {
        byte[] frameData = readNextChunk();
        return frameData;
    }

    /**
     * Block index followed by the first 4 bytes of uidFrame. A uidFrame shorter than 4 bytes makes
     * arraycopy throw IndexOutOfBoundsException.
     */
    private byte[] buildSelectFrameWithUid(BasicTag tag, byte[] uidFrame){

        byte[] frameData = new byte[5];

        frameData[0] = (byte) blockIndex;

        System.arraycopy(uidFrame, 0, frameData, 1, 4);

        return frameData;
    }


    /**
     * Block index then 0x01. Block indexes above 255 wrap in the byte cast.
     */
    private byte[] buildStartFrame(BasicTag tag){
        byte[] frameData = new byte[2];

                frameData[0] = (byte) blockIndex;
                frameData[1] = (byte) 0x01;

        return frameData;
    }

    private byte[] buildKeyFrame(BasicTag tag, byte[] csn){
        byte[] frameData = new byte[6];

        // A lastReadBlock of -1 means nothing has been read yet, so the tag's start block is used
        // instead.
        if ( tag.lastReadBlock == -1)
            frameData[0] = (byte) tag.getStartBlock();
        else
            frameData[0] = (byte) tag.lastReadBlock;

        frameData[1] = (byte) blockIndex;


        System.arraycopy(csn, 0, frameData, 2, 4);

        return frameData;
    }



    /**
     * Layout is the flags byte (key A or B, single block, key number), the block index, then the 6
     * bytes of KEY_ALL_FF.
     */
    private byte[] buildAnticollisionFrame(BasicTag tag, boolean keyA, int keyNumber){
        byte[] frameData = new byte[8];

        frameData[0] = buildFlags(keyA, false, keyNumber);
        frameData[1] = (byte) blockIndex;
        System.arraycopy(BasicTag.KEY_ALL_FF, 0, frameData, 2, 6);

        return frameData;
    }

    /**
     * 24-byte layout: flags, block index, six 0xFF key bytes, then the first 16 bytes of csn,
     * which must hold at least 16.
     */
    private byte[] buildReadBlockFrame(BasicTag tag, boolean keyA, int keyNumber, byte[] csn){
        byte[] frameData = new byte[24];

        frameData[0] = buildFlags(keyA, false, keyNumber);
        frameData[1] = (byte) blockIndex;

        byte[] key = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        System.arraycopy(key, 0, frameData, 2, 6);

        System.arraycopy(csn, 0, frameData, 8, 16);

        return frameData;
    }

    /**
     * Header byte followed by the first 6 bytes of data; a shorter key (the empty default key) is
     * sent zero-filled.
     */
    private byte[] buildHeaderFrame(int headerByte, byte[] data){
        byte[] frameData = new byte[7];

        frameData[0] = (byte) headerByte;

        System.arraycopy(data, 0, frameData, 1, Math.min(data.length, 6));

        return frameData;
    }

    @Override
    public byte[] process(byte[] bytes) {

        logger.putt("CK51x7Chip.newData\n");
		logger.putHex(bytes);

        ByteArrayBuffer bf1 = new ByteArrayBuffer(0);
        bf1.append(bytes, 0, bytes.length);

        // Tries the long frame layout first and falls back to the short one. Input matching
        // neither is logged, but no handler runs.
        LongUartFrame lnf = LongUartFrame.fromBuffer(bf1);
        BaseFrame commonFrame = null;

        if (lnf != null) {
            logger.putt("CK51x7Chip. JCP05 frame OK\n");

		    Log.d("RECEIVED/SEND", " < "+ toHex(bytes));
		    Log.d("NF2", "NF2Scanner.received  = "+ toHex(lnf.serialize()));

            commonFrame = lnf.frame;

            handleResponse(commonFrame);

        } else {
            ShortUartFrame snf = ShortUartFrame.fromBuffer(bf1);

            if (snf != null) {
                logger.putt("CK51x7Chip. JCP04 frame OK\n");

			    Log.d("RECEIVED/SEND", " < "+ toHex(bytes));
			    Log.d("NF2", "NF2Scanner.received  = "+ toHex(snf.serialize()));
                commonFrame = snf.frame;

                handleResponse(commonFrame);
            }
        }

       // Returns the buffer contents whether or not a frame was recognised.
       return bf1.toByteArray();
    }

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	public static String toHex(byte[] data)
	{
		char[] hex = new char[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			// Masking stops bytes 0x80 and above from going negative as table indexes. For
			// example, {0x0A, 0xFF} gives "0AFF".
			int v = data[i] & 0xFF;
			hex[(i * 2)] = HEX_DIGITS[(v >>> 4)];
			hex[(i * 2 + 1)] = HEX_DIGITS[(v & 0xF)];
		}
		return new String(hex);
	}

    @Override
    protected void executeCommand(int command) {

        logger.putt("sendCommand %d\n",command);
        final byte[] sendData = getCommandData(command);


		Log.d("RECEIVED/SEND", " > "+ toHex(sendData));

        try {

            // Every command waits 200 ms before sending, so each step of a queued sequence is
            // delayed by that much. An interrupt is logged and the command is still sent, and the
            // thread's interrupt status stays cleared.
            Thread.sleep(200);

        } catch (InterruptedException e) {

            e.printStackTrace();
            logger.putt("InterruptedException %s\n",e.getMessage());
        }

        listener.sendData(sendData);
    }

    /*
     * recognize the response frame received from the reader
     */
    void handleResponse(BaseFrame frame) {

        // The sign of a code does not say success or failure. 93, 103, 91 and 111 handle failures,
        // while -104, -112, -92, and -85 for DESFire tags, carry replies whose first data byte is
        // a status. Each case's log text names the reply it handles.
        switch (frame.command) {


            case 16:
            {

                logger.putt("type CMD_DATA_READ_PROD_INFO detected\n");

                String s = parseProductData(frame.data);

                if (s != null) {
                    listener.showMessage(s);
                }

                if (!processNextCommand()) {
                    finishJob(1);
                    resetToPolling();
                }

                break;
            }

            case 17:
            {

                logger.putt("type CMD_DATA_WORKING_MODE_VALUE detected\n");

                // Tasks 32, 42 and 43 queue only command 17, so its reply drives the rest of the
                // queue. With the queue empty, the next job task starts, and an exhausted job
                // finishes with result 1. With no active job the queue simply stops.
                int task = queue.dequeue();

                if (task >= 0)
                {
                    executeCommand(task);

                }
                else
                {
                    logger.putt("CMD_DATA_WORKING_MODE_VALUE done\n");

                    if (job.isActive()){
                        int jobTask = job.dequeue();

                        if (jobTask >= 0) {
                            queue.stop();
                            onCardEvent(jobTask);
                        }
                        else
                            finishJob(1);



                    }
                    else
                        queue.stop();
                }

                break;
            }

            case -17:
            {
                logger.putt("type CMD_DATA_READ_PROD_INFO_FAILED detected\n");

                finishJob(0);
                resetToPolling();
                break;
            }

            case -18:
            {
                logger.putt("type CMD_DATA_WORKING_MODE_VALUE detected\n");

                finishJob(0);
                resetToPolling();
                break;
            }

            case 19:
            {
                logger.putt("type CMD_DATA_SET_LED\n");
                break;
            }

            case 20:
            {
                logger.putt("type CMD_DATA_SET_BUZZER\n");
                break;
            }

            case -20:
            {
                logger.putt("type CMD_DATA_SET_LED_FAILED\n");
                break;
            }

            case -21:
            {
                logger.putt("type CMD_DATA_SET_BUZZER_FAILED\n");
                break;
            }

            case -113:
            {
                logger.putt("type CMD_DATA_CONTACTLESS_PROTOCOL faled\n");

                finishJob(0);
                break;
            }

            case 32:
            {
                logger.putt("type CMD_DATA_14443_REQUEST\n");

		        Log.d("NF2", "type CMD_DATA_14443_REQUEST");

                // With no active job this reply is a new card, and the tag type is chosen from the
                // ATQA. An unknown ATQA or a reply of the wrong length still yields a plain
                // BasicTag. During a job the reply only confirms the card, and the queue moves on.
                if (job == null || !job.isActive()) {

                    listener.messageCardArrived();

                    byte[] csn = extractCsn14443(frame.data);

                    byte[] atqa = extractAtqa(frame.data);
                    if (atqa != null) {
                        tag = pickTagType(atqa);
                        if (tag != null) {
                            if (csn != null) {
                                tag.setDataFromBytes(csn);
                            }

                            listener.messageCardDiscovered(tag);

                        } else {
                            // unknown type
                            tag = new BasicTag(this);
                            if (csn != null) {
                                tag.setDataFromBytes(csn);
                            }

                            listener.messageCardDiscovered(tag);
                        }
                    } else {
                        // unknown type
                        tag = new BasicTag(this);
                        if (csn != null) {
                            tag.setDataFromBytes(csn);
                        }

                        listener.messageCardDiscovered(tag);
                    }
                } else {

                    logger.putt("type CMD_DATA_14443_REQUEST job active %b\n",job.isActive());

                    if (!processNextCommand()) {
                        finishJob(1);
                        resetToPolling();
                    }
                }

                break;
            }

            case -33:
            {

                logger.putt("type CMD_DATA_14443_REQUEST_FAILED (no card in view)\n");
                Log.d("NF2", "type CMD_DATA_14443_REQUEST_FAILED (no card in view)");

                finishJob(0);
                resetToPolling();
                break;
            }

            case 33:
            {

                logger.putt("type CMD_DATA_MIFARE_BLOCK_READ\n");

                // A successful read makes the next block start with key A again.
                useKeyA = true;

                tag.onDataReceived(blockIndex, frame.data);

                logger.putt("data block %d received\n", blockIndex);
                logger.putHex(frame.data);
                // get next user memory block
                blockIndex = tag.getNextUserMemoryBlock(blockIndex);

                logger.putt("next block %d\n",blockIndex);

                // A negative next block marks the end of user memory.
                if (blockIndex >= 0) {

	                // Each new block starts over with the full default key list.
	                resetDefaultKeysStack();
                    queue.enqueue(33);

                    int task = queue.dequeue();

                    executeCommand(task);



                } else {
                    onDataRead();
                }

                break;
            }

            case 65:
            {

                logger.putt("type CMD_DATA_MIFARE_ULTRALIGHT_BLOCK_READ\n");

                tag.onDataReceived(blockIndex, frame.data);

                logger.putt("data block %d received +3 block\n",blockIndex);

                logger.putHex(frame.data);

	            blockIndex = tag.getNextUserMemoryBlock(blockIndex);

                logger.putt("next block %d\n",blockIndex);

                if (blockIndex >= 0) {
                    queue.enqueue(65);

                    int task = queue.dequeue();

                    executeCommand(task);
                } else {

                    onDataRead();
                }

                break;
            }

            case 66:
            {

                logger.putt("type CMD_DATA_MIFARE_ULTRALIGHT_BLOCK_WRITE\n");

                if (hasMoreData()) {

	                blockIndex = tag.getNextBlock(blockIndex);

                    logger.putt("next block to write %d\n", blockIndex);

                    if (blockIndex >= 0) {

	                    queue.enqueue(66);

                        int task = queue.dequeue();

                        executeCommand(task);
                    } else {
                        onWriteComplete();
                    }
                } else {
                    onWriteComplete();
                }

                break;
            }

            case -67:
            {

                logger.putt("type CMD_DATA_MIFARE_ULTRALIGHT_BLOCK_WRITE_FAILED failed\n");
                finishJob(0);
                resetToPolling();
                break;
            }

            case -66:
            {

                logger.putt("type CMD_DATA_MIFARE_ULTRALIGHT_BLOCK_READ_FAILED failed\n");

                // A capacity of 9 sends the failure to onJobDone, which ends with result 4. Any
                // other capacity ends with result 0.
                if (queue.getCapacity() == 9) {
                    onJobDone(0);
                } else {
                    finishJob(0);
                    resetToPolling();
                }
                break;
            }

            case -34:
            {

                logger.putt("type CMD_DATA_MIFARE_BLOCK_READ_FAILED failed\n");

	            // Only read index 1 or 2 retries with other keys. Every other tag type ends the
	            // job.
	            if (tag.getReadIndex() == 1 || tag.getReadIndex() == 2) {

                    retryAuthentication();

                } else {
                    finishJob(0);
                    resetToPolling();
                }
                break;
            }

            case -35:
            {

                logger.putt("type CMD_DATA_MIFARE_BLOCK_WRITE_FAILED failed\n");

	            if (tag.getReadIndex() == 1 || tag.getReadIndex() == 2) {

                    offset = writeOffset;
                    retryAuthentication();

                } else {
                    finishJob(0);
                    resetToPolling();
                }
                break;
            }

            case 34:
            {

                logger.putt("type CMD_DATA_MIFARE_BLOCK_WRITE\n");

                if (hasMoreData()) {

                    blockIndex = tag.getNextBlock(blockIndex);

                    logger.putt("next block to write %d\n", blockIndex);

                    if (blockIndex >= 0) {

	                    queue.enqueue(34);

                        int task = queue.dequeue();

                        executeCommand(task);
                    } else {
                        onWriteComplete();
                    }
                } else {
                    onWriteComplete();
                }

                break;
            }

            case 43:
            {

                logger.putt("type CMD_DATA_MIFARE_MULTI_BLOCK_WRITE\n");

                if (hasMoreData()) {

	                blockIndex = tag.getNextBlock(blockIndex);

                    logger.putt("next block to write %d\n", blockIndex);

                    if (blockIndex >= 0) {
	                    queue.enqueue(43);

                        int task = queue.dequeue();

                        executeCommand(task);

                    } else {
                        onWriteComplete();
                    }
                } else {
                    logger.putt("All user data was written successfully\n");
                    onWriteComplete();
                }

                break;
            }

            case -44:
            {

                logger.putt("type CMD_DATA_MIFARE_MULTI_BLOCK_WRITE_FAILED faled\n");

                finishJob(0);
                resetToPolling();

                break;
            }

            case 42:
            {

                logger.putt("type CMD_DATA_MIFARE_MULTI_BLOCK_READ\n");

                tag.onDataReceived(blockIndex, frame.data);

                logger.putt("data block %d received\n", blockIndex);
                logger.putHex(frame.data);
                // get next user memory block
	            blockIndex = tag.getNextUserMemoryBlock(blockIndex);

                logger.putt("next block %d\n", blockIndex);

                // Unlike the other read cases, nothing is re-queued here, so the next command
                // comes from what is already queued.
                if (blockIndex >= 0) {

                    executeCommand(queue.dequeue());

                } else {
                    onDataRead();
                }

                break;
            }

            case 93:
            {

                logger.putt("type CMD_DATA_MIFARE_MULTI_BLOCK_READ_FAILED faled\n");

	            if (queue.getCapacity() == 9) {
                    onJobDone(0);
                } else {
                    finishJob(0);
                    resetToPolling();
                }
                break;
            }

            case 30:
            {
                logger.putt("type CMD_DATA_SET_AUTOMATIC_DETECT_AND_OUTPUT_SNR\n");

                if (!processNextCommand()) {
                    finishJob(1);
                    resetToPolling();
                }

                break;
            }

            case -31:
            {
                logger.putt("type CMD_DATA_SET_AUTOMATIC_DETECT_AND_OUTPUT_SNR failed\n");

                finishJob(0);
                resetToPolling();

                break;
            }

            case 95:
            {

                logger.putt("type CMD_DATA_15693_RESET_TO_READY\n");

                if (!processNextCommand()) {
                    finishJob(1);
                    resetToPolling();
                }

                break;
            }

            case -96:
            {

                logger.putt("type CMD_DATA_15693_RESET_TO_READY_FAILED failed\n");

                finishJob(0);
                resetToPolling();

                break;
            }

            case 85:
            {

                logger.putt("type CMD_DATA_15693_WRITE_BLOCK\n");

                if (hasMoreData()) {

	                blockIndex = tag.getNextBlock(blockIndex);

                    logger.putt("next block to write %d\n", blockIndex);

                    if (blockIndex >= 0) {

	                    queue.enqueue(85);

                        int task = queue.dequeue();

                        executeCommand(task);
                    } else {
                        onWriteComplete();
                    }
                } else {

                    onWriteComplete();
                }

                break;
            }

            case -86:
            {

                logger.putt("type CMD_DATA_15693_WRITE_BLOCK failed\n");

                finishJob(0);
                resetToPolling();

                break;
            }

            case 94:
            {

                logger.putt("type CMD_DATA_15693_GET_SYSTEM_INFORMATION\n");
                break;
            }

            case -95:
            {

                logger.putt("type CMD_DATA_15693_GET_SYSTEM_INFORMATION_FAILED faled\n");
                break;
            }

            case 92:
            {

                logger.putt("type CMD_DATA_15693_INVENTORY detected\n");
                Log.d("NF2", "type CMD_DATA_15693_INVENTORY detected");

                // With no active job the tag field is replaced even when nothing is reported. A
                // null CSN, from a wrong length or a suppressed repeat, announces no card.
                if (job == null || !job.isActive()) {

                    tag = new CommandWrapper(this);

                    byte[] csn = extractCsn15693(frame.data);

                    if (csn != null) {
                        listener.messageCardArrived();
                        tag.setDataFromBytes(csn);
                        listener.messageCardDiscovered(tag);
                    }

                } else {
                    Log.d("RECEIVED/SEND" , "extractCSN 15693 job active");
                    logger.putt("type CMD_DATA_15693_INVENTORY job active %b\n",job.isActive());

                    if (!processNextCommand()) {
                        finishJob(1);
                        resetToPolling();
                    }
                }

                break;
            }

            case -93:
            {

                logger.putt("type CMD_DATA_15693_INVENTORY_FAILED detected\n");
                Log.d("NF2", "type CMD_DATA_15693_INVENTORY_FAILED detected");

                finishJob(0);
                resetToPolling();

                break;
            }

            // Code 84 means different things by tag type. Read index 4 gets 15693 block data, 7 is
            // a DESFire read-record failure, and any other type ends the job with result 6.
            case 84:
            {

                logger.putt("type CMD_DATA_15693_READ_BLOCKS_OR_CMD_DATA_DESFIRE_READ_RECORD_FAILED\n");

                if (tag.getReadIndex() == 4) {


                    logger.putt("type CMD_DATA_15693_READ_BLOCKS\n");

                    tag.onDataReceived(blockIndex, frame.data);

                    logger.putt("data block %d received\n",blockIndex);
                    logger.putHex(frame.data);
                    // get next user memory block
	                blockIndex = tag.getNextUserMemoryBlock(blockIndex);

                    logger.putt("next block %d\n",blockIndex);

                    if (blockIndex >= 0) {

                        queue.enqueue(84);

                        int task = queue.dequeue();

                        executeCommand(task);
                    }
                    else {
                        onDataRead();
                    }


                }
                else if (tag.getReadIndex() == 7)
                {
                    logger.putt("type CMD_DATA_DESFIRE_READ_RECORD_FAILED failed\n");
                    finishJob(0);
                    resetToPolling();
                }
                else {
                    finishJob(6);
                    resetToPolling();
                }


                break;
            }

            // The mirror of 84: for read index 4 this is a 15693 read failure, for 7 the DESFire
            // read-record reply.
            case -85:
            {

                logger.putt("type CMD_DATA_15693_READ_BLOCKS_FAILED_OR_CMD_DATA_DESFIRE_READ_RECORD\n");

                if (tag.getReadIndex() == 4) {

                    logger.putt("type CMD_DATA_15693_READ_BLOCKS_FAILED\n");
                    if (queue.getCapacity() == 9) {
                        onJobDone(0);
                    }
                    else
                    {
                        finishJob(0);
                        resetToPolling();
                    }
                }
                else if (tag.getReadIndex() == 7)
                {
                    logger.putt("type CMD_DATA_DESFIRE_READ_RECORD\n");

                    if (frame.data != null && frame.data.length > 0)
                    {
                        // A status byte of 0x00 means success. The remaining bytes are stored at
                        // offset 0, and the read ends in this single step.
                        if (frame.data[0] == (byte)0x00)
                        {
                            logger.putt("DESFire FID requested with success\n");

	                        tag.onDataReceived(0, Arrays.copyOfRange(frame.data, 1, frame.data.length));
                            onDataRead();
                        }
                        else
                        {
                            listener.showMessage(DesfireErrorMessages.messageFor(frame.data[0] & 0xFF));
                            finishJob(0);
                            resetToPolling();
                        }
                    }
                    else
                    {
                        finishJob(0);
                        resetToPolling();
                    }

                }
                else
                {
                    finishJob(6);
                    resetToPolling();
                }

                break;
            }

            case -51:
            {
                logger.putt("type CMD_DATA_REQUEST_EMV_PBOC failed\n");

                finishJob(0);
                resetToPolling();

                break;
            }

            case 50:
            {
                logger.putt("type CMD_DATA_REQUEST_EMV_PBOC\n");

                if (!processNextCommand()) {
                    finishJob(1);
                    resetToPolling();
                }

                break;
            }

            case 45:
            {
                logger.putt("type CMD_DATA_DOWNLOAD_MIFARE_KEY_INTO_MODULE\n");

                // Loads the default keys into the module one per round trip, each successful
                // download popping the next key and sending 45 again. When the stack is empty it
                // is refilled for later use and the queue continues.
                byte[] dKey = popDefaultKey();

                if (dKey != null) {

                    logger.putt("load next key\n");

                    loadKey(Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(dKey), dKey, false);
                    executeCommand(45);

                } else {
                    logger.putt("no key to load\n");

                    resetDefaultKeysStack();
                    if (!processNextCommand()) {
                        finishJob(1);
                        resetToPolling();
                    }

                }

                break;
            }

            case -46:
            {
                logger.putt("type CMD_DATA_DOWNLOAD_MIFARE_KEY_INTO_MODULE_FAILED failed\n");

                // A failed download ends the job but does not return to polling.
                finishJob(0);
                resetDefaultKeysStack();

                break;
            }

            case -104:
            {

                logger.putt("type CMD_DATA_DESFIRE_SELECT_APP\n");

                if (frame.data != null && frame.data.length > 0)
                {
                    // Success requires the whole reply to be the single byte 0x00. A longer reply
                    // counts as an error even when it starts with 0x00.
                    if (Arrays.equals(frame.data, new byte[]{(byte)0x0})) {
                        logger.putt("DESFire application ID requested with success\n");

                        if (!processNextCommand()) {
                            finishJob(1);
                            resetToPolling();

                        }
                    }
                    else
                    {
                        listener.showMessage(DesfireErrorMessages.messageFor(frame.data[0] & 0xFF));
                        finishJob(0);
                        resetToPolling();

                    }
                }
                else
                {
                    finishJob(0);
                    resetToPolling();
                }


                break;
            }

            case 103:
            {

                logger.putt("type CMD_DATA_DESFIRE_SELECT_APP_FAILED failed\n");

                finishJob(0);
                resetToPolling();

                break;
            }

            case 91:
            {

                logger.putt("type CMD_DATA_DESFIRE_READ_DATA_FAILED failed\n");

                finishJob(0);
                resetToPolling();

                break;
            }

            case 111:
            {

                logger.putt("type CMD_DATA_DESFIRE_AUTH_FAILED failed\n");

                finishJob(0);
                resetToPolling();

                break;
            }

            case -112:
            {

                logger.putt("type CMD_DATA_DESFIRE_AUTH\n");


                // The first data byte is the status. An empty reply ends the job the same way as
                // an error status.
                if (frame.data != null && frame.data.length > 0) {

                    if (frame.data[0] == (byte) 0x00) {

                        logger.putt("DESFire application AUTH requested with success\n");

                        if (!processNextCommand()) {
                            finishJob(1);
                            resetToPolling();

                        }
                    }
                    else
                    {

                        listener.showMessage(DesfireErrorMessages.messageFor(frame.data[0] & 0xFF));
                        finishJob(0);
                        resetToPolling();

                    }

                }
                else
                {

                    finishJob(0);
                    resetToPolling();
                }


                break;
            }

            case -92:
            {


                logger.putt("type CMD_DATA_DESFIRE_READ_DATA\n");

                if (frame.data != null && frame.data.length > 0)
                {
                    // On success the status byte is stripped before storing, and blockIndex
                    // advances through the tag's user memory. An error status is shown to the user
                    // and ends the job.
                    if (frame.data[0] == (byte)0x00) {

                        tag.onDataReceived(blockIndex, Arrays.copyOfRange(frame.data, 1, frame.data.length));

                        logger.putt("data data from byte %d\n",blockIndex);
                        logger.putHex(frame.data);
	                    blockIndex = tag.getNextUserMemoryBlock(blockIndex);

                        logger.putt("next block %d\n",blockIndex);


                        if (blockIndex >= 0) {
                            queue.enqueue(-92);

                            int task = queue.dequeue();

                            executeCommand(task);
                        }
                        else {

                            onDataRead();
                        }


                    }
                    else
                    {
                        listener.showMessage(DesfireErrorMessages.messageFor(frame.data[0] & 0xFF));

                        finishJob(0);
                        resetToPolling();

                    }
                }
                else
                {
                    finishJob(0);
                    resetToPolling();

                }
                break;
            }

	        default: {
                logger.putt("undefined command type received: %02X!\n", frame.command);
                break;
            }
        }
    }

    /**
     * Tries the default key stack as key A first. When that runs dry the stack is refilled and the
     * same keys are tried as key B. When both are exhausted, useKeyA returns to true and the job
     * ends.
     */
    private void retryAuthentication() {

        if (useKeyA) {
            logger.putt("failed to authenticate block with KEY A, try different key for A\n");
	        final byte[] key = popDefaultKey();

            if (key != null) {
                logger.putt("failed to authenticate block, try different key for KEY A\n");
		        lastKeySlot = Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(key);
                logger.putt("failed to authenticate block, try different key for KEY A keyNum =%d\n", lastKeySlot);
            } else {

                logger.putt("failed to authenticate block with KEY A, no default key for A TRY for B\n");
                //start over with the default keys for KEY B
                useKeyA = false;

	            resetDefaultKeysStack();

	            final byte[] keyB = popDefaultKey();
	            lastKeySlot =  Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(keyB);

                logger.putt("failed to authenticate block with KEY A, no default key for A TRY for B keyNum =%d \n", lastKeySlot);

            }

            // A failed MIFARE Classic authentication drops the card out of the selected state, so
            // a fresh request (32) is queued before the retried block command. With capacity 4 the
            // block write (34) is retried; otherwise the block read (33).
            queue.enqueue(32);

	        if (queue.getCapacity() == 4) {
                queue.enqueue(34);
	        } else {
                queue.enqueue(33);
	        }

            executeCommand(queue.dequeue());

        } else if (!useKeyA) {
            logger.putt("failed to authenticate block with KEY B, try different key for B\n");

	        final byte[] key = popDefaultKey();

            if (key != null) {
                logger.putt("failed to authenticate block, try different key for KEY B\n");
		        lastKeySlot =  Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(key);
                logger.putt("failed to authenticate block, try different key for KEY B keyNum =%d \n", lastKeySlot);

                queue.enqueue(32);
		        if (queue.getCapacity() == 4) {
                    queue.enqueue(34);
		        } else {
                    queue.enqueue(33);
                }
                executeCommand(queue.dequeue());
            } else {

                logger.putt("failed to authenticate block with both keys\n");

                useKeyA = true;

	            if (queue.getCapacity() == 9) {
                    onJobDone(0);
                } else {
                    finishJob(0);
                    resetToPolling();
                }
            }
        }
    }

    private void onDataRead() {
        logger.putt("Data was read successfully\n");
	    // A capacity of 9 hands the read to onJobDone, which parses the buffer as info blocks. For
	    // job 131 this read follows a write, and the job succeeds only if the raw data equals the
	    // buffer.
	    if (queue.getCapacity() == 9) {
            onJobDone(1);
        } else if ( job.isActive() && job.getJobId() == 131) {

		    boolean isEqual = BasicTag.verifyWrite(tag.getRawData(), tag.getBufferBytes());

            if (isEqual) {

                finishJob(1);
                resetToPolling();

            } else {

                finishJob(0);
                resetToPolling();
            }
        }
        else {
            if (!processNextCommand()) {
                finishJob(1);
                resetToPolling();
            }
        }

    }

    private void onWriteComplete() {

        logger.putt("All data was write successfully , job id= %d\n",job.getJobId());

        int task = queue.dequeue();

        if (task >= 0) {

            executeCommand(task);

        } else {
            int jobTask = job.dequeue();

            if (jobTask >= 0) {

                // Job 131 writes and then reads back. Preparing the NDEF read here lets the
                // following read task fill the tag for the comparison in onDataRead.
                if (job.getJobId() == 131) {
                    tag.prepareNdefRead();
                }

                queue.stop();
                onCardEvent(jobTask);

            } else {
                finishJob(1);
                resetToPolling();
            }
        }
    }

	byte[] extractCsn14443(byte[] response) {
		byte[] csn = null;
		logger.putt("type extractCSN\n");

		Log.d("NF2", "extractCSN 14443");


		// Accepted replies are 7 to 13 bytes long, and the CSN is everything except the last 3
		// bytes. A 7-byte reply gives a 4-byte CSN and a 13-byte reply gives 10 bytes. Any other
		// length returns null.
		if (response.length >= 7 && response.length <= 13) {
			logger.putt("type data correct\n");

			csn = new byte[response.length - 3];

			System.arraycopy(response, 0, csn, 0, response.length - 3);

			Log.d("NF2", "extractCSN type data correct = " + toHex(csn));
		} else {
			logger.putt("type extractCSN data length is wrong\n");
			Log.d("NF2", "extractCSN 14443 length not correct");
		}


		return csn;
	}

	byte[] extractAtqa(byte[] response) {

		byte[] atqa = null;
		logger.putt("type extractATQA\n");

		Log.d("NF2", "extractATQA 14443");

		if (response.length >= 7 && response.length <= 13) {
			logger.putt("extractATQA type data correct\n");

			atqa = new byte[2];

			// The ATQA is the two bytes just before the last one. For a 7-byte reply that is bytes
			// 4 and 5, and byte 6 is used by neither extractor.
			System.arraycopy(response, response.length - 3, atqa, 0, 2);

			Log.d("NF2", "extractATQA type data correct = " + toHex(atqa));
		} else {
			logger.putt("type extractATQA data length is wrong\n");
			Log.d("NF2", "extractATQA 14443 length not correct");
		}

		return atqa;
	}

	BasicTag pickTagType(byte[] atqa) {

		BasicTag tag = null;

		if (Arrays.equals(atqa, DesfireCommands.CODE_4_0)) { // MIFARE CLASSIC

			tag = new TagMifareClassic(this);

		} else if (Arrays.equals(atqa, DesfireCommands.CODE_2_0)) { // NFC tag

			tag = new TagNdef256(this);

		} else if (Arrays.equals(atqa, DesfireCommands.CODE_68_0)) { // MIFARE ULTRALIGHT

			tag = new TagUltralightJmy600(this);

		} else if (Arrays.equals(atqa, DesfireCommands.CODE_68_3)) { // MIFARE DESFIRE

			tag = new TagDesfireJmy600(this);
		}

		return tag;
	}

	private void markRemovePending() {
		removePending = true;
	}

    byte[] extractCsn15693(byte[] response) {

	    Log.d("RECEIVED/SEND" , "extractCSN 15693");

        Log.d("NF2", "extractCSN 15693");

	    byte[] csn = null;

        // An inventory reply must be exactly 9 bytes: one leading byte that is skipped, then the
        // 8-byte UID.
        if (response.length != 9) {
            logger.putt("type extractCSN data length is wrong\n");

            Log.d("NF2", "extractCSN 15693 length not correct");

        } else {
            logger.putt("type data correct\n");

            Log.d("NF2", "extractCSN 15693 data correct");


	        byte[] localCSN;
	        localCSN = new byte[response.length - 1];

            System.arraycopy(response, 1, localCSN, 0, response.length - 1);

	        // A repeat of the last UID while removePending is set returns null once and clears the
	        // flag. That way a tag left on the reader after a job is not reported again as a new
	        // card. A different UID, or a later repeat, is reported normally.
	        if (Arrays.equals(lastCsn, localCSN) && removePending) {

		        Log.d("RECEIVED/SEND", "Please remove tag from reader");
		        logger.putt("extract15693CSN Please remove tag from reader\n");
		        removePending = false;
	        } else {
		        lastCsn = localCSN;
		        // Only the copy handed to the tag is reversed; lastCsn keeps the reader's order.
		        csn = BasicTag.reverseBytes(localCSN);

		        Log.d("RECEIVED/SEND", "extractCSN 15693 data correct ="+toHex(lastCsn));
		        Log.d("NF2", "extractCSN 15693 data correct = " + toHex(csn));
	        }


        }

        return csn;
    }

    /**
     * Expects exactly 30 bytes: name at 0 to 7, firmware at 8 to 11, date at 12 to 19, then one
     * byte per setting at 20 to 29. Any other length returns null, and no message is shown.
     */
    String parseProductData(byte[] data){
		String info = null;

        if (data.length != 30)
		{
            logger.putt("parseProductData wrong product data length\n");
		}
		else
		{
			byte[] productName = new byte[8];
			byte[] productVersion = new byte[4];
			byte[] productDate = new byte[8];

            byte baudRate;
            byte multyDeviceCommunicationAddress;
            byte I2CAddress;
            byte multiCard;
            byte ISO1569AutomaticAFI;
            byte ISO15693AutomaticAFIStatus;
            byte automaticDetectingInterval;
            byte automaticDetectingStatus;
            byte automaticOutputSNR;
            byte RFOutputPower;


			System.arraycopy(data, 0, productName, 0, 8);
			System.arraycopy(data, 8, productVersion, 0, 4);
			System.arraycopy(data, 12, productDate, 0, 8);

			baudRate = (byte) (data[20] & 0xFF);

			multyDeviceCommunicationAddress = (byte) (data[21] & 0xFF);

			I2CAddress = (byte) (data[22] & 0xFF);

			multiCard = (byte) (data[23] & 0xFF);

			ISO1569AutomaticAFI = (byte) (data[24] & 0xFF);

			ISO15693AutomaticAFIStatus = (byte) (data[25] & 0xFF);

			automaticDetectingInterval = (byte) (data[26] & 0xFF);

			automaticDetectingStatus = (byte) (data[27] & 0xFF);

			automaticOutputSNR = (byte) (data[28] & 0xFF);

			RFOutputPower = (byte) (data[29] & 0xFF);



            logger.putt("parseProductData productName = %s, firmware = %s, firmwareDate = %s\n",  new String(productName), new String(productVersion), new String(productDate));

            logger.putt("parseProductData baudrate =%s\n", String.format("%02x", baudRate));

            logger.putt("parseProductData multyDeviceCommunicationAddress =%s\n", String.format("%02x", multyDeviceCommunicationAddress));

            logger.putt("parseProductData I2CAddress =%s\n", String.format("%02x", I2CAddress));

            logger.putt("parseProductData multiCard =%s\n", String.format("%02x", multiCard));

            logger.putt("parseProductData ISO1569AutomaticAFI =%s\n", String.format("%02x", ISO1569AutomaticAFI));

            logger.putt("parseProductData ISO15693AutomaticAFIStatus =%s\n", String.format("%02x", ISO15693AutomaticAFIStatus));

            logger.putt("parseProductData automaticDetectingInterval =%s\n", String.format("%02x", automaticDetectingInterval));

            logger.putt("parseProductData automaticDetectingStatus =%s\n", String.format("%02x", automaticDetectingStatus));

            logger.putt("parseProductData automaticOutputSNR =%s\n", String.format("%02x", automaticOutputSNR));

            logger.putt("parseProductData RFOutputPower =%s\n", String.format("%02x", RFOutputPower));

			// Only name, firmware and date reach the message, decoded with the platform default
			// charset.
			info = "Product name: " + new String(productName) + "\nFirmware: " + new String(productVersion)
					+ "\nFirmware date: " + new String(productDate);
		}
		return info;
	}


    @Override
    public void onCardEvent(int task) {

        logger.putt("CK51x7Chip startTask: %d\n",task);

        // Only one task runs at a time. A request arriving while the queue runs is dropped;
        // otherwise the queue is rebuilt for the new task.
        if (queue == null) {
            queue = new ReaderCommand(this, task);
        } else {
            if (queue.isRunning()) {
                logger.putt("unable to start new task, because there is another task in process: %d\n",queue.getCapacity());
                return;
            } else {
                queue = new ReaderCommand(this, task);
            }
        }

	    switch (task) {

            case 1: {
                byte[] dKey = popDefaultKey();
                if (dKey != null) {
                    logger.putt("load key\n");
                    loadKey(Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(dKey), dKey, false);
                    executeCommand(45);
                }
                break;
            }

            case 3:
            case 9: {
                addReadCommands(tag);
                break;
            }

            case 4: {
                // The write buffer is a copy, so later changes to the tag's write data do not
                // alter what is written.
                offset = 0;
                data = (byte[]) tag.getUserData().clone();
                blockIndex = tag.getMaxWriteSize();
                retryCount = 0;
                addWriteCommands(tag);
                break;
            }

            case 25: {
                queue.enqueue(85);
                break;
            }

            case 26: {

                queue.enqueue(16);

                break;
            }

            case 28: {
                queue.enqueue(34);
                break;
            }

            // Picks the request by tag family. Read index 4 uses the 15693 inventory (92), 1, 3, 8
            // and 10 use the 14443 request (32), and 7 uses 50. Any other type shows a message and
            // queues nothing.
            case 31: {
                if (tag.getReadIndex() == 4) {
                    queue.enqueue(92);
                    break;
                }
                if (tag.getReadIndex() != 1 && tag.getReadIndex() != 3 && tag.getReadIndex() != 10 && tag.getReadIndex() != 8) {
                    if (tag.getReadIndex() == 7) {
                        queue.enqueue(50);
                        break;
                    }
                    listener.showMessage("Tag type not supported");
                    break;
                }
                queue.enqueue(32);
                break;
            }

            case 32: {

                // After these 15693 read or write jobs, flagging removePending stops the same tag,
                // if still present, being reported as new on the next inventory.
                if (job!=null && (job.getJobId() == 103 ||
                        job.getJobId() == 102 ||
                        job.getJobId() == 130 ||
                        job.getJobId() == 129) &&
                        tag != null && tag.getReadIndex() == 4) {
	                Log.d("RECEIVED/SEND", " not detect card again");
	                markRemovePending();
                }


	            // Polling flags encode as 0x07. The byte is encoded only when command 17 is
	            // actually sent.
	            currentFlags = new ReaderFlags(true, true, true, false, false);
                queue.enqueue(17);

                break;
            }

            case 34: {

                // Reset-to-ready needs the UID from the last inventory. Without it nothing is
                // queued and the task stops at once.
                if (lastCsn != null) {
                    queue.enqueue(95);
                    break;
                }
                logger.putt("TASK_SET_STATE_QUIET lastReceived15693CSN NULL !!!\n");

                break;
            }

            case 35: {

                queue.enqueue(92);

                break;
            }

            case 36: {
                queue.enqueue(30);
                break;
            }

            case 37: {
                queue.enqueue(-128);
                break;
            }

            case 38: {
                queue.enqueue(-104);
                break;
            }

            case 39: {
                queue.enqueue(-85);
                break;
            }

            case 40: {
                queue.enqueue(-112);
                break;
            }

            case 41: {
                queue.enqueue(-92);
                // getCommandData reads blockIndex at send time, so resetting it after the enqueue
                // still applies to the first -92 frame.
                blockIndex = 0;
                break;
            }

            case 42: {

	            currentFlags = new ReaderFlags(false, false, false, false, false);
                queue.enqueue(17);

                break;
            }

            case 43: {

	            currentFlags = new ReaderFlags(true, false, false, false, false);
                queue.enqueue(17);

                break;
            }

            default:
                break;
        }



        logger.putt("startTask:\n");
		
        queue.start();
        int t = queue.dequeue();

        // An empty queue yields -1, and the queue is stopped without sending anything.
        if (t == -1) {

            queue.stop();

        } else {

            executeCommand(t);

        }
    }

    @Override
    public void notifyChip(int jobId) {

        logger.putt("JCP05Chip startJob: %d\n",jobId);


	    // Only one job at a time. A new job is ignored while another is active.
	    if (job == null) {

            job = new Job(jobId);

        } else {
            if (job.isActive()) {
                logger.putt("unable to start new task, because there is another task in process: %d\n",job.getJobId());
                return;
            } else {
                job = new Job(jobId);
            }
        }
	    switch (jobId) {
		    // Detection job: load the default keys into the module (1), then poll (32).
		    case 101: {
			    job.enqueue(1);
			    job.enqueue(32);
			    break;
		    }

		    case 102:
		    case 103: {

			    // These jobs read the tag field, so a tag must come from an earlier detection.
			    // Read index 1, 3, 8 and 10 run flags 0x01 (43), request (31), info blocks (9),
			    // user data (3), then poll (32). Index 4 runs flags 0x00 (42), request, reset to
			    // ready (34), read, then poll. Index 7 runs flags 0x01, request, select
			    // application (38), read data (41), then poll. Any other type ends with result 6
			    // before starting.
			    if (tag.getReadIndex() != 1 && tag.getReadIndex() != 8 && tag.getReadIndex() != 3 && tag.getReadIndex() != 10) {

				    if (tag.getReadIndex() == 4) {

                        job.enqueue(42);
                        job.enqueue(31);
                        job.enqueue(34);
                        job.enqueue(3);
                        job.enqueue(32);
                        break;

				    }
				    if (tag.getReadIndex() == 7) {

                        job.enqueue(43);
                        job.enqueue(31);
                        job.enqueue(38);
                        job.enqueue(41);
                        job.enqueue(32);
                        break;

				    }

				    finishJob(6);
				    return;
			    }

                job.enqueue(43);
                job.enqueue(31);
                job.enqueue(9);
                job.enqueue(3);
                job.enqueue(32);
			    break;

		    }

		    case 129:
		    case 130: {

			    // Write jobs mirror the read layout, with task 4 in place of the read. Types other
			    // than 1, 3, 4, 8 and 10 end with result 6.
			    if (tag.getReadIndex() != 1 && tag.getReadIndex() != 8 && tag.getReadIndex() != 3 && tag.getReadIndex() != 10) {

				    if (tag.getReadIndex() == 4) {

                        job.enqueue(42);
                        job.enqueue(31);
                        job.enqueue(4);
                        job.enqueue(32);
                        break;

				    }

				    finishJob(6);
				    return;
			    }

                job.enqueue(43);
                job.enqueue(31);
                job.enqueue(9);
                job.enqueue(4);
                job.enqueue(32);
			    break;

		    }

		    // Job 131 writes (4) and then reads back (3), and onDataRead compares the two.
		    case 131: {

			    if (tag.getReadIndex() != 1 && tag.getReadIndex() != 8 && tag.getReadIndex() != 3 && tag.getReadIndex() != 10) {

				    if (tag.getReadIndex() == 4) {

                        job.enqueue(42);
                        job.enqueue(31);
                        job.enqueue(4);
                        job.enqueue(3);
                        job.enqueue(32);
                        break;

				    }

				    finishJob(6);
				    return;
			    }

                job.enqueue(43);
                job.enqueue(31);
                job.enqueue(9);
                job.enqueue(4);
                job.enqueue(3);
                job.enqueue(32);
			    break;

		    }

		    default:
			    break;

	    }



        logger.putt("startJob:\n");

	    job.startJob();
        int t = job.dequeue();

        // A job that queued nothing, such as an unknown id, finishes with result 0.
        if (t == -1) {

	        finishJob(0);

        } else {

            onCardEvent(t);
        }
    }

	/**
	 * Restores the polling flags and starts task 32, which sends command 17 with 0x07.
	 */
	private void resetToPolling() {
		currentFlags = new ReaderFlags(true, true, true, false, false);
		onCardEvent(32);
	}

    private void addReadCommands(BasicTag tag) {
        logger.putt("addCmdToStartReadUserData \n");
	    blockIndex = tag.getStartBlock();
        retryCount = 0;

	    // Read index 4 reads 15693 blocks (84), and 1 reads MIFARE Classic blocks (33) starting
	    // with the first default key. 3 and 8 read Ultralight blocks (65). Other types get a
	    // message, and nothing is queued.
	    if (tag.getReadIndex() == 4) {
            queue.enqueue(84);
	    } else if (tag.getReadIndex() == 1){
		    resetDefaultKeysStack();
	        final byte[] key = popDefaultKey();

            if (key != null) {

		        lastKeySlot = Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(key);

            }

            queue.enqueue(33);
	    } else if (tag.getReadIndex() != 3 && tag.getReadIndex() != 8) {
			listener.showMessage("Read User Data not supported on this tag");
	    } else {

            queue.enqueue(65);

	    }
    }

	private void addWriteCommands(BasicTag tag) {
        logger.putt("startWriteTag \n");
	    blockIndex = tag.getMaxWriteSize();
        retryCount = 0;

	    // The same dispatch for writes, using 85, 34 and 66.
	    if (tag.getReadIndex() == 4) {
            queue.enqueue(85);
	    } else if (tag.getReadIndex() == 1){
		    resetDefaultKeysStack();
		    final byte[] key = popDefaultKey();

		    if (key != null) {

			    lastKeySlot = Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(key);

		    }

            queue.enqueue(34);
	    } else if (tag.getReadIndex() != 3 && tag.getReadIndex() != 8) {
		    listener.showMessage("Write User Data not supported on this tag");
	    } else {
            queue.enqueue(66);

	    }
    }

    public void startDetection() {

        notifyChip(101);
    }

    /**
     * Bits 2 and up carry the key number. Bit 0 is set for key B and bit 1 when the access is not
     * multi-block. Key A, single block, key 3: 3<<2 = 12, then |2 = 14 (0x0E). Key B, single
     * block, key 0 gives 0x03. Key numbers above 63 lose their high bits in the byte cast.
     */
    private byte buildFlags(boolean keyA, boolean multiple, int keyNumber){
        int f = keyNumber << 2;
        if (!keyA) f |= 1;
        if (!multiple) f |= 2;
        return (byte) f;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void onJobDone(int result) {

        logger.putt("JCP05Chip jobDone\n");
        logger.putt("JCP05Chip  jobDone TASK_GET_TAG_INFO_DATA_BLOCKS\n");

        // Result 0 means the info-block read failed, and the job ends with result 4.
        if (result == 0) {

            logger.putt("JCP05Chip  TASK_GET_TAG_INFO_DATA_BLOCKS\n");
            logger.putt("Task TASK_GET_TAG_INFO_DATA_BLOCKS done with result: %d\n",result);

            finishJob(4);
            resetToPolling();


        } else {

            String tagData = getTag().getBufferHex();

            if (tagData != null) {

                logger.putt("JCP05Chip  TASK_GET_TAG_INFO_DATA_BLOCKS = %s\n",tagData);

                byte[] dataBytes = getTag().getBufferBytes();



                    getTag().parseTagDataInfoBlocks(dataBytes);

                    // With valid NDEF, read jobs prepare a read and write jobs a write before the
                    // next task. Without it, read jobs still continue, but write jobs 129 to 131
                    // finish with -13 and do not return to polling.
                    if (getTag().isNdefValid()) {

                        logger.putt("JCP05Chip  TASK_GET_TAG_INFO_DATA_BLOCKS\n");

                        int nextJobTask = job.dequeue();

                        if (nextJobTask >= 0) {

                            queue.stop();

                            if (job.getJobId() != 103 &&
                                    job.getJobId() != 102) {

                                if (job.getJobId() == 130 ||
                                        job.getJobId() == 129 ||
                                        job.getJobId() == 131) {
                                    tag.prepareWrite();
                                }

                            } else {
                                tag.prepareRead();
                            }

                            onCardEvent(nextJobTask);

                        } else {
                            finishJob(1);
                            resetToPolling();
                        }


                    } else {

                        logger.putt("JCP05Chip  TASK_GET_TAG_INFO_DATA_BLOCKS we can't write so we check fo read \n");

                        int nextJobTask = job.dequeue();

                        if (nextJobTask >= 0) {

                            queue.stop();


                            if (job.getJobId() != 129 &&
                                    job.getJobId() != 130 &&
                                    job.getJobId() != 131) {


                                if (job.getJobId() != 103 &&
                                        job.getJobId() != 102) {

                                    if (job.getJobId() == 130 ||
                                            job.getJobId() == 129) {
                                        tag.prepareWrite();
                                    }

                                } else {
                                    tag.prepareRead();
                                }


                                onCardEvent(nextJobTask);

                            } else {

                                finishJob(-13);

                            }

                        } else {

                            finishJob(1);
                            resetToPolling();
                        }


                    }


            }

        }


    }



}
