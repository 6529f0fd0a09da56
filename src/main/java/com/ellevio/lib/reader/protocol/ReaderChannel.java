/*
 * Talks to an RFID reader over a StreamConnection's byte streams, using fixed 8-byte request
 * packets. Register reads and writes, pause, resume, cancel and the serial number query run on the
 * caller's thread. beginCommand starts a parse thread, which itself starts a receive thread, and
 * then writes the command code into the HST_CMD register. The receive thread reads 8-byte headers
 * and word-counted bodies, applies flow control with pause and resume, and fills packetQueue; the
 * parse thread drains the queue and hands typed packets to the Listener set by start(). init()
 * must run before any I/O, since both streams stay null until then.
 */
package com.ellevio.lib.reader.protocol;

import com.ellevio.lib.rfid.LogLevel;
import com.ellevio.lib.device.connection.StreamConnection;
import com.ellevio.lib.rfid.protocol.codes.CommandCode;
import com.ellevio.lib.rfid.protocol.codes.HostCommand;
import com.ellevio.lib.rfid.reader.packet.CommandBeginPacket;
import com.ellevio.lib.rfid.reader.packet.CommandEndPacket;
import com.ellevio.lib.rfid.reader.packet.InventoryPacket;
import com.ellevio.lib.rfid.reader.packet.PacketHeaderValidator;
import com.ellevio.lib.rfid.reader.packet.PacketQueue;
import com.ellevio.lib.rfid.reader.packet.TagAccessPacket;
import com.ellevio.lib.log.Log;
import com.ellevio.lib.util.ByteUtil;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ReaderChannel {

    static final String TAG = ReaderChannel.class.getSimpleName();

    /**
     * Receives decoded packets on the parse thread, one callback for each of the four packet types
     * it handles; a slow callback lets the queue grow until the receive thread pauses the reader
     * at more than 20 queued packets.
     */
    public interface Listener {
        void onCommandBegin(CommandBeginPacket packet);
        /**
         * Delivered for a COMMAND_END packet; once it returns, the parse loop ends.
         */
        void onCommandEnd(CommandEndPacket packet);
        void onInventory(InventoryPacket packet);
        void onTagAccess(TagAccessPacket packet);
    }

    // 레퍼런스
    private StreamConnection transport;
    /**
     * Both streams are taken from transport in init() and are null after construction.
     */
    private OutputStream output;
    private InputStream input;

    // 스레드 관련 변수
    Thread receiveThread;
    /**
     * Receive loop flag: set true when the receive task starts, cleared by that loop after a type
     * 1 packet or by abortReceive, and reset to false by beginCommand.
     */
    private volatile boolean receiving;
    /**
     * Written by beginCommand and cleared when the parse task ends or by stop(); volatile because
     * other threads read it.
     */
    volatile Thread parseThread;
    /**
     * Parse loop flag; cleared by stop(), or after a COMMAND_END packet reaches a listener.
     */
    volatile boolean parsing;

    // 이벤트 리스너
    Listener listener;

    // 송수신 제어 변수
    private volatile boolean paused;
    /**
     * Set by sendCancel; while it is true the receive task queues only type 1 packets and sends no
     * further pause requests.
     */
    private volatile boolean cancelled;

    // 패킷 관련 변수
    private PacketHeaderValidator headerCodec;
    /**
     * Hand-off between the two threads: the receive task enqueues and the parse task pops.
     */
    PacketQueue packetQueue;

    /**
     * Only stores the transport and creates the header validator and the queue; no stream is
     * fetched and no thread is started.
     */
    public ReaderChannel(StreamConnection transport) {

        this.transport = transport;
        this.input = null;
        this.output = null;

        this.receiveThread = null;
        this.receiving = false;

        this.parseThread = null;
        this.parsing = false;

        this.listener = null;

        this.paused = false;
        this.cancelled = false;

        this.headerCodec = new PacketHeaderValidator();
        this.packetQueue = new PacketQueue();
    }

    /**
     * Registers the listener and clears the pause and cancel flags; threads are started only by
     * beginCommand, not here.
     */
    public void start(Listener l) {
        this.listener = l;
        this.paused = false;
        this.cancelled = false;

        if (LogLevel.isEnabled(3)) {
            Log.info(TAG, "INFO. start()");
        }
    }

    /**
     * Asks the parse loop to end and blocks until its thread exits; that thread first joins the
     * receive thread, so stop() also waits for the receive loop to finish. When no parse thread
     * exists it does nothing and the listener stays set.
     */
    public void stop() {
        Thread t = parseThread;
        if (t != null) {
            // The loop checks parsing only between packets, so the join waits for any running
            // callback to return.
            parsing = false;
            try {
                t.join();
            } catch (InterruptedException ex) {
                Log.error(TAG, "ERROR. stop() - Failed to wait for stop parse thread", ex);
            }
            parseThread = null;
            listener = null;

            if (LogLevel.isEnabled(3)) {
                Log.info(TAG, "INFO. stop()");
            }
        }
    }

    /**
     * Must run before any read or write: writeRange and the receive helpers use output and input
     * directly, without null checks.
     */
    public void init() {
        this.output = transport.getOutput();
        this.input = transport.getInput();
        this.paused = false;
        this.cancelled = false;

        if (LogLevel.isEnabled(3)) {
            Log.info(TAG, "INFO. init()");
        }
    }

    /**
     * Starts a command. Flags are reset first so the new threads see no stale cancel or pause. The
     * parse thread is then started (it starts the receive thread), and only after that is the
     * command code written.
     */
    public void beginCommand(CommandCode code) {
        this.paused = false;
        this.cancelled = false;
        // The tasks set receiving and parsing to true themselves once they are running.
        this.receiving = false;
        this.parsing = false;

        this.parseThread = new Thread(parseTask);
        this.parseThread.start();

        // The command is issued by writing its code into the HST_CMD register.
        writeMacRegister(HostCommand.HST_CMD, code.getCode());

        if (LogLevel.isEnabled(3)) {
            Log.info(TAG, "INFO. beginCommand(%s)", code);
        }
    }

    /**
     * Sends a cancel only while a command's threads exist. The receive thread ends on a type 1
     * packet or an abort; the parse thread ends on an end packet or through stop().
     */
    public void endCommand() {

        if (receiveThread != null || parseThread != null) {
            sendCancel();

            if (LogLevel.isEnabled(3)) {
                Log.info(TAG, "INFO. endCommand()");
            }
        }
    }

    /**
     * Writes a value into the register at the command's address. Request layout: bytes 0-1 hold 1,
     * bytes 2-3 the address and bytes 4-7 the value, as ByteUtil encodes them. Returns true once
     * the 8 bytes are written; no reply is read.
     */
    public boolean writeMacRegister(HostCommand command, int value) {
        boolean isSuccess = false;

        // A paused reader is resumed before the write is sent.
        if (paused) {
            sendResume();
        }

        byte[] sendBuffer = new byte[8];

        try {
            ByteUtil.putShort((short)1, sendBuffer, 0);
            ByteUtil.putShort(command.getAddress(), sendBuffer, 2);
            ByteUtil.putInt(value, sendBuffer, 4);
        } catch (Exception ex) {
            Log.exception(TAG, ex, "ERROR. writeMacRegister(%s, %d) - Failed to convert MAC register packet", command, value);
            return isSuccess;
        }

        if (!writeData(sendBuffer)) {
            Log.error(TAG, "ERROR. writeMacRegister(%s, %d) - Failed to send MAC register packet", command, value);
        } else {
            if (LogLevel.isEnabled(3)) {
                Log.info(TAG, "INFO. writeMacRegister(%s, %d)", command, value);
            }
            // Waits 10 ms after each successful write before returning.
            ThreadUtil.sleep(10);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Reads a register. The request carries 0 in bytes 0-1 and the address in bytes 2-3. The
     * 8-byte reply must start with two zero bytes and echo the same address, and its bytes 4-7 are
     * the value. Any send, timeout, header or address failure returns -1.
     */
    public int readMacRegister(HostCommand command) {
        int result = -1;

        if (paused) {
            sendResume();
        }

        // 요청과 응답에 같은 버퍼를 사용한다
        byte[] buffer = new byte[8];

        try {
            ByteUtil.putShort((short)0, buffer, 0);
            ByteUtil.putShort(command.getAddress(), buffer, 2);
            ByteUtil.putInt(0, buffer, 4);
        } catch (Exception ex) {
            Log.exception(TAG, ex, "ERROR. readMacRegister(%s) - Failed to convert request packet", command);
            return result;
        }

        if (!writeData(buffer)) {
            Log.error(TAG, "ERROR. readMacRegister(%s) - Failed to send request packet", command);
        } else if (receiveData(buffer, 1000) != 8) {
            Log.error(TAG, "ERROR. readMacRegister(%s) - Failed to invalid response packet length", command);
        } else if (buffer[0] != 0 || buffer[1] != 0) {
            Log.error(TAG, "ERROR. readMacRegister(%s) - Failed to response unknown packet", command);
        } else {
            short recvCommand;
            int recvValue;

            try {
                recvCommand = ByteUtil.getShort(buffer, 2);
                recvValue = ByteUtil.getInt(buffer, 4);
            } catch (Exception ex) {
                Log.exception(TAG, ex, "ERROR. readMacRegister(%s) - Failed to convert response packet", command);
                return result;
            }

            // Rejects a reply that names a different register address.
            if (recvCommand != command.getAddress()) {
                Log.error(TAG, "ERROR. readMacRegister(%s) - Failed to miss match response with request", command);
            } else {
                result = recvValue;
                if (LogLevel.isEnabled(3)) {
                    Log.info(TAG, "INFO. readMacRegister(%s) - [%d]", command, result);
                }
            }
        }
        return result;
    }

    /**
     * Resumes first if paused, then marks the channel cancelled before writing, so the receive
     * task stops queuing data packets even when the write fails. Only bytes 0 and 1 of the 8-byte
     * request are set; the rest stay zero.
     */
    public void sendCancel() {

        if (paused) {
            sendResume();
        }
        cancelled = true;

        byte[] sendBuffer = new byte[8];
        sendBuffer[0] = (byte)0x40;
        sendBuffer[1] = (byte)0x01;

        if (!writeData(sendBuffer)) {
            Log.error(TAG, "ERROR. sendCancel() - Failed to send request cancel packet");
        } else if (LogLevel.isEnabled(3)) {
            Log.info(TAG, "INFO. sendCancel()");
        }
    }

    /**
     * Sends a pause request at most once until the next resume. paused is set before the write, so
     * it stays true even if the write fails.
     */
    public void sendPause() {

        if (!paused) {
            paused = true;

            byte[] sendBuffer = new byte[8];
            sendBuffer[0] = (byte)0x40;
            sendBuffer[1] = (byte)0x04;

            if (!writeData(sendBuffer)) {
                Log.error(TAG, "ERROR. sendPause() - Failed to send request pause packet");
            } else if (LogLevel.isEnabled(3)) {
                Log.info(TAG, "INFO. sendPause()");
            }
        }
    }

    /**
     * Acts only when paused, and clears the flag only after the resume request was written; a
     * failed write leaves paused set, so the next call sends again.
     */
    public void sendResume() {

        if (paused) {
            byte[] sendBuffer = new byte[8];
            sendBuffer[0] = 0x40;
            sendBuffer[1] = 0x05;

            if (!writeData(sendBuffer)) {
                Log.error(TAG, "ERROR. sendResume() - Failed to send request resume packet");
            } else {
                paused = false;
                if (LogLevel.isEnabled(3)) {
                    Log.info(TAG, "INFO. sendResume()");
                }
            }
        }
    }

    /**
     * Requests the serial number and decodes it as UTF-16LE text. The reply is first read as 8
     * bytes within 1000 ms. The byte just before the first 0x03 found at index 1 or later gives
     * the total length, counted from that length byte, and the text starts two bytes after it.
     * Returns an empty string on any failure.
     */
    public String getSerialNo() {
        String result = "";

        byte[] sendBuffer = new byte[8];
        sendBuffer[0] = (byte)0xC0;
        sendBuffer[1] = 0x06;

        byte[] recvBuffer = new byte[255];
        int recvLength = 0;
        int recvOffset = 0;
        int dataLength = 0;

        if (!writeData(sendBuffer)) {
            Log.error(TAG, "ERROR. getSerialNo() - Failed to send request serial number packet");
            return result;
        }

        recvLength = receiveWithTimeout(recvBuffer, 8, 1000);
        if (recvLength >= 2) {
            // 0x03 바로 앞의 바이트가 데이터 길이이다
            for (int i = 0; i < recvLength; i++) {
                // Example: a reply starting 12 03 has 0x03 at index 1, so recvOffset is 0 and
                // dataLength is 0x12 = 18.
                if (recvBuffer[i] == 0x03 && i > 0) {
                    recvOffset = i - 1;
                    // The length byte is signed, so a value of 0x80 or more gives a negative
                    // dataLength and the reply yields an empty result.
                    dataLength = recvBuffer[recvOffset];
                    break;
                }
            }

            if (dataLength > 0) {
                if (recvLength >= 2 && recvLength < dataLength) {
                    // Reads the remainder after the bytes already held. With recvOffset 0,
                    // dataLength 18 and 8 bytes received, 18 - (8 - 0) = 10 more bytes land at
                    // offset 8.
                    int readBufferSize = dataLength - (recvLength - recvOffset);
                    if (receiveInto(recvBuffer, recvLength, readBufferSize, 1000) < readBufferSize) {
                        Log.error(TAG, "ERROR. getSerialNo() - Failed to receive timeout");
                        return "";
                    }
                }
                try {
                    // Skips the length byte and the 0x03 byte. In the example above, bytes 2 to 17
                    // give 16 bytes, i.e. 8 UTF-16 characters, and trim() strips leading and
                    // trailing characters up to U+0020, which includes NUL padding.
                    result = new String(recvBuffer, recvOffset + 2, dataLength - 2, "utf-16le").trim();
                } catch (UnsupportedEncodingException ex) {
                    Log.exception(TAG, ex, "ERROR. getSerialNo() - Failed to convert receive serial no");
                    return "";
                }
            }
        }

        if (LogLevel.isEnabled(3)) {
            Log.info(TAG, "INFO. getSerialNo() - [%s]", result);
        }

        return result;
    }

    /**
     * Writes a whole buffer and returns false when it is null or when the write throws an
     * IOException.
     */
    private boolean writeData(byte[] sendBuffer) {
        boolean isSuccess = false;

        if (sendBuffer == null) {
            Log.error(TAG, "ERROR. writeData() - Failed to invalid send buffer");
        } else {
            isSuccess = writeRange(sendBuffer, 0, sendBuffer.length);
        }

        return isSuccess;
    }

    /**
     * Returns true only when output.write completes; only IOException is caught, so a
     * RuntimeException from write, such as one for a bad range, propagates.
     */
    private boolean writeRange(byte[] sendBuffer, int offset, int length) {
        boolean isSuccess = false;

        if (sendBuffer == null) {
            Log.error(TAG, "ERROR. writeData(%d, %d) - Failed to invalid send buffer", offset, length);
        } else {
            try {
                output.write(sendBuffer, offset, length);
            } catch (IOException ex) {
                Log.exception(TAG, ex, "ERROR. writeData([%s], %d, %d) - Failed to send data", HexUtil.toHexString(sendBuffer, offset, length), offset, length);
                return isSuccess;
            }
            if (LogLevel.isEnabled(4)) {
                Log.debug(TAG, "SEND. [%4d] [%s]", length, HexUtil.toHexString(sendBuffer, offset, length));
            }
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Returns the count input reports as readable without blocking, or -1 when it throws; the
     * receive task treats -1 as a dead stream and aborts.
     */
    private int getAvailableSize() {
        int result = 0;
        try {
            result = input.available();
        } catch (IOException ex) {
            Log.exception(TAG, ex, "ERROR. getAvailableSize() - Failed to invalid reader");
            result = -1;
        }
        return result;
    }


    /**
     * Tries to fill the whole buffer within timeout ms and returns the bytes read, which callers
     * compare with the buffer length.
     */
    private int receiveData(byte[] recvBuffer, int timeout) {
        int recvLength = 0;

        if (recvBuffer == null) {
            Log.error(TAG, "ERROR. receiveData(%d) - Failed to invalid receive buffer", timeout);
        } else {
            recvLength = receiveInto(recvBuffer, 0, recvBuffer.length, timeout);
        }

        return recvLength;
    }

    /**
     * Receives recvLength bytes at offset 0, so a buffer larger than the packet can be used.
     */
    private int receiveWithTimeout(byte[] recvBuffer, int recvLength, int timeout) {
        return receiveInto(recvBuffer, 0, recvLength, timeout);
    }

    /**
     * Polls every 10 ms until at least length bytes are available, then reads them in one call, so
     * it does not block waiting in read. Returns the bytes read, or the count so far (0 if nothing
     * came) once the deadline passes, or 0 on an IOException.
     */
    private int receiveInto(byte[] recvBuffer, int offset, int length, int timeout) {
        int recvLength = 0;

        if (recvBuffer == null) {
            Log.error(TAG, "ERROR. receiveData(%d, %d, %d) - Failed to invalid receive buffer", offset, length, timeout);
            return recvLength;
        }

        long timeLimit = System.currentTimeMillis();
        int readLength = 0;

        try {
            while (true) {
                // The deadline is fixed at entry: with timeout 1000 the loop gives up about one
                // second after the call, whatever partial data has arrived.
                if (timeout + timeLimit <= System.currentTimeMillis()) {
                    return recvLength;
                }

                if (input.available() >= length) {
                    readLength = input.read(recvBuffer, offset, length);
                    Log.debug(TAG, "### RECV. [%4d] [%s]", readLength, HexUtil.toHexString(recvBuffer, offset, readLength));
                    recvLength += readLength;
                    if (recvLength >= length) {
                        break;
                    }
                } else {
                    ThreadUtil.sleep(10);
                }
            }
        } catch (IOException ex) {
            Log.exception(TAG, ex, "ERROR. receiveData(%d, %d, %d) - Failed to receive data", offset, length, timeout);
            return 0;
        }

        if (LogLevel.isEnabled(4)) {
            Log.info(TAG, "RECV. [%4d] [%s]", recvLength, HexUtil.toHexString(recvBuffer, offset, recvLength));
        }

        return recvLength;
    }


    /**
     * Runs on the thread started by the parse task. Each pass applies flow control, then reads one
     * 8-byte header, checks it, reads a body of 4 bytes per counted word, and queues the result
     * with header byte 1 as its flags. Ends after a type 1 packet or any error, which goes through
     * abortReceive.
     */
    Runnable receiveTask = new Runnable() {

        @Override
        public void run() {

            if (LogLevel.isEnabled(3)) {
                Log.info(TAG, "+++ INFO. $mRecvProc.run()");
            }

            receiving = true;

            byte[] recvBuffer = new byte[8];
            byte[] bodyBuffer = null;

            int dataLength, recvLength, availSize;
            short recvHeader;
            short packetType;

            boolean isFull = false;

            while (receiving) {
                recvLength = packetQueue.size();

                // Queue flow control with hysteresis: pause once more than 20 packets wait, resume
                // only when fewer than 10 remain, so the reader is not toggled on every packet. No
                // pause is sent after a cancel.
                if (20 < recvLength && !isFull && !cancelled) {
                    isFull = true;
                    sendPause();
                    if (LogLevel.isEnabled(3)) {
                        Log.debug(TAG, "### DEBUG. $mRecvProc.run() - Paused queue [%d]", recvLength);
                    }
                } else if (10 > recvLength && isFull) {
                    isFull = false;
                    sendResume();
                    if (LogLevel.isEnabled(3)) {
                        Log.debug(TAG, "### DEBUG. $mRecvProc.run() - Resume queue [%d]", recvLength);
                    }
                }

                // While the queue is full nothing is read from the stream; the queue is rechecked
                // every 100 ms.
                if (isFull) {
                    ThreadUtil.sleep(100);
                    continue;
                }

                recvLength = getAvailableSize();
                if (recvLength < 0) {
                    Log.error(TAG, "ERROR. $mRecvProc.run() - Failed to invalid reader at header");
                    abortReceive(0);
                } else {

                    // Stream backlog control on the same pattern: pause above 1024 unread bytes,
                    // resume below 512.
                    if (recvLength > 1024 && !paused && !cancelled) {
                        sendPause();
                        if (LogLevel.isEnabled(3)) {
                            Log.debug(TAG, "### DEBUG. $mRecvProc.run() - Paused header [%d]", recvLength);
                        }
                    } else if (recvLength < 512 && paused) {
                        sendResume();
                        if (LogLevel.isEnabled(3)) {
                            Log.debug(TAG, "### DEBUG. $mRecvProc.run() - Resume header [%d]", recvLength);
                        }
                    }

                    // A header is read only when all 8 bytes are already buffered, so receiveData
                    // does not wait on a partial header.
                    if (recvLength < 8) {
                        ThreadUtil.sleep(100);
                    } else if (receiveData(recvBuffer, 5000) != 8) {
                        Log.error(TAG, "ERROR. $mRecvProc.run() - Failed to receive header timeout");
                        abortReceive(0);
                    } else {
                        // checkHeader returns a negative value for a rejected header, otherwise
                        // the body length in 4-byte words.
                        recvHeader = headerCodec.checkHeader(recvBuffer);
                        if (recvHeader < 0) {
                            Log.error(TAG, "ERROR. $mRecvProc.run() - Failed to invalidate header [%d]", recvHeader);
                            abortReceive(0);
                        } else {
                            try {
                                packetType = ByteUtil.getShort(recvBuffer, 2);
                            } catch (Exception ex) {
                                Log.exception(TAG, ex, "ERROR. $mRecvProc.run() - Failed to invalidate packet type");
                                abortReceive(0);
                                continue;
                            }

                            // Example: a header count of 3 gives a 12-byte body; a count of 0
                            // leaves bodyBuffer null.
                            dataLength = 4 * recvHeader;
                            bodyBuffer = null;
                            if (dataLength > 0) {

                                bodyBuffer = new byte[dataLength];
                                // Waits 100 ms at a time until the whole body is buffered; a
                                // cleared receiving flag breaks out.
                                for (;;) {
                                    if (receiving == false) {
                                        break;
                                    }

                                    recvLength = getAvailableSize();
                                    if (recvLength < 0) {
                                        Log.error(TAG, "ERROR. $mRecvProc.run() - Failed to invalid reader at packet body");
                                        abortReceive(0);
                                        // abortReceive has cleared receiving, so the next pass
                                        // leaves this loop.
                                        continue;
                                    }

                                    if (recvLength < dataLength) {
                                        ThreadUtil.sleep(100);
                                    } else {

                                        if (recvLength > 1024 && !paused && !cancelled) {
                                            sendPause();
                                            if (LogLevel.isEnabled(3)) {
                                                Log.debug(TAG, "### DEBUG. $mRecvProc.run() - Paused packet [%d]", recvLength);
                                            }
                                        } else if (recvLength < 512 && paused) {
                                            sendResume();
                                            if (LogLevel.isEnabled(3)) {
                                                Log.debug(TAG, "### DEBUG. $mRecvProc.run() - Resume packet [%d]", recvLength);
                                            }
                                        }

                                        if (receiveWithTimeout(bodyBuffer, dataLength, 1000) != dataLength) {
                                            Log.error(TAG, "ERROR. $mRecvProc.run() - Failed to receive packet body timeout");
                                            abortReceive(0);
                                        }
                                        // Leaves after one read attempt whether or not it
                                        // succeeded; on failure abortReceive has already cleared
                                        // receiving.
                                        break;
                                    }
                                }
                            }

                            // Packets read while an abort clears the flag are not queued.
                            if (receiving) {
                                // After a cancel, data packets are dropped, but a type 1 packet is
                                // still queued so the parse side receives it.
                                if (!cancelled || (packetType == (short)1)) {
                                    packetQueue.enqueue(packetType, recvBuffer[1], bodyBuffer);
                                }

                                // A type 1 packet ends the receive loop.
                                if (packetType == (short)1){
                                    receiving = false;
                                }
                            }
                        }
                    }
                }
            }

            if (LogLevel.isEnabled(3)) {
                Log.info(TAG, "--- INFO. $mRecvProc.run()");
            }
        }

        // Cancels the command, then discards what the stream holds, up to 256 bytes per read,
        // until available reports nothing or fails. abortDataSize is then passed to
        // packetQueue.pushPacket before the loop is stopped.
        private void abortReceive(int abortDataSize) {
            byte[] abortBuffer = new byte[256];
            int length;

            if (LogLevel.isEnabled(3)) {
                Log.debug(TAG, "+++ DEBUG. endCommand()");
            }

            sendCancel();
            for (;;) {
                length = getAvailableSize();

                if (length <= 0) {
                    break;
                }

                // Caps each read at the size of the scratch buffer.
                if (length > 256) {
                    length = 256;
                }
                receiveWithTimeout(abortBuffer, length, 1000);
            }

            packetQueue.pushPacket(abortDataSize);
            receiving = false;

            if (LogLevel.isEnabled(3)) {
                Log.debug(TAG, "--- DEBUG. endCommand()");
            }
        }
    };

    /**
     * Runs on the thread created by beginCommand. Starts the receive thread, then pops packets and
     * turns each known type into its packet object for the listener, polling every 100 ms while
     * the queue is empty. After the loop it waits for the receive thread and clears both thread
     * references.
     */
    private Runnable parseTask = new Runnable() {

        @Override
        public void run() {

            parsing = true;
            PacketQueue.QueuedPacket packet;

            if (LogLevel.isEnabled(3)) {
                Log.info(TAG, "+++ INFO. $mParseProc.run()");
            }

            // The receive thread is created here, so it exists only while a parse thread runs.
            receiveThread = new Thread(receiveTask);
            receiveThread.start();

            while (parsing) {

                if (packetQueue.size() <= 0) {
                    ThreadUtil.sleep(100);
                } else {
                    packet = packetQueue.pop();
                    switch (packet.getType()) {
                        case RFID_PACKET_TYPE_COMMAND_BEGIN:

                            // A packet popped while no listener is set is discarded after a 5 ms
                            // pause.
                            if (listener == null) {
                                ThreadUtil.sleep(5);
                            } else {
                                try {
                                    CommandBeginPacket commandBeginPacket = new CommandBeginPacket(packet.getFlags(), packet.getData());
                                    if (LogLevel.isEnabled(3)) {
                                        Log.debug(TAG, "DEBUG. $mParseProc.run() - [%s] [%s]", packet.getType(), commandBeginPacket);
                                    }
                                    listener.onCommandBegin(commandBeginPacket);
                                } catch (Exception ex) {
                                    Log.exception(TAG, ex, "ERROR. $mParseProc.run() - [%s]", packet);
                                }
                            }
                            break;

                        case RFID_PACKET_TYPE_COMMAND_END:

                            if (listener == null) {
                                ThreadUtil.sleep(5);
                            } else {
                                try {
                                    CommandEndPacket commandEndPacket = new CommandEndPacket(packet.getData());
                                    if (LogLevel.isEnabled(3)) {
                                        Log.debug(TAG, "DEBUG. $mParseProc.run() - [%s] [%s]", packet.getType(), commandEndPacket);
                                    }
                                    listener.onCommandEnd(commandEndPacket);
                                } catch (Exception ex) {
                                    Log.exception(TAG, ex, "ERROR. $mParseProc.run() - [%s]", packet);
                                }
                                // Parsing ends once the end packet is delivered, but only when a
                                // listener received it; with no listener the loop keeps running.
                                parsing = false;
                            }
                            break;

                        case RFID_PACKET_TYPE_18K6C_INVENTORY:

                            if (listener == null) {
                                ThreadUtil.sleep(5);
                            } else {
                                try {
                                    InventoryPacket inventoryPacket = new InventoryPacket(packet.getFlags(), packet.getData());
                                    if (LogLevel.isEnabled(3)) {
                                        Log.debug(TAG, "DEBUG. $mParseProc.run() - [%s] [%s]", packet.getType(), inventoryPacket);
                                    }
                                    listener.onInventory(inventoryPacket);
                                } catch (Exception ex) {
                                    Log.exception(TAG, ex, "ERROR. $mParseProc.run() - [%s]", packet);
                                }
                            }
                            break;

                        case RFID_PACKET_TYPE_18K6C_TAG_ACCESS:

                            if (listener == null) {
                                ThreadUtil.sleep(5);
                            } else {
                                try {
                                    TagAccessPacket tagAccessPacket = new TagAccessPacket(packet.getFlags(), packet.getData());
                                    if (LogLevel.isEnabled(3)) {
                                        Log.debug(TAG, "DEBUG. $mParseProc.run() - [%s] [%s]", packet.getType(), tagAccessPacket);
                                    }
                                    listener.onTagAccess(tagAccessPacket);
                                } catch (Exception ex) {
                                    Log.exception(TAG, ex, "ERROR. $mParseProc.run() - [%s]", packet);
                                }
                            }
                            break;

                        // Unrecognised types are logged and dropped.
                        default:

                            if (LogLevel.isEnabled(3)) {
                                Log.info(TAG, "EVENT. $mParseProc.run() - [%s]", packet);
                            }
                            ThreadUtil.sleep(5);
                            break;
                    }
                }
            }

            // Blocks until the receive loop has left, which needs a type 1 packet or an abort.
            if (receiveThread != null && receiveThread.isAlive()) {
                try {
                    receiveThread.join();
                } catch (InterruptedException ex) {
                    Log.error(TAG, "ERROR. endCommand() - Failed to wait for stop receive thread", ex);
                }
                receiveThread = null;
            }

            // Cleared so that endCommand and stop see no running command.
            parseThread = null;

            if (LogLevel.isEnabled(3)) {
                Log.info(TAG, "--- INFO. $mParseProc.run()");
            }
        }

    };
}
