/*
 * Holds a first-in first-out queue of received packets, each with a resolved packet type, flags
 * and body bytes. Producers add packets through enqueue and a consumer removes them through pop;
 * both lock on the same queue object. pushPacket queues an 8-byte body built from a single value.
 */
package com.ellevio.lib.rfid.reader.packet;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.util.ByteUtil;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.rfid.protocol.codes.PacketType;

public class PacketQueue {

    private static final String TAG = PacketQueue.class.getSimpleName();

    private Queue<QueuedPacket> queue = new LinkedList<>();


    /**
     * Builds an 8-byte body that is zero except for the given value written at offset 4, then
     * queues it with type code 1 and zero flags.
     */
    public void pushPacket(int type) {

        byte[] buffer = new byte[8];
        try {
            ByteUtil.write(type, buffer, 4);    // Length
        } catch (Exception e) {
            Log2.exception(TAG, e, "ERROR. pushPacket(%d) - Failed to push packet", type);
        }
        // This still runs if the write failed, so a zero-filled body is queued in that case.
        enqueue(1, (byte) 0, buffer);

    }

    public void enqueue(int reader, byte flags, byte[] data) {
        // The packet, and its type lookup, is built before the lock is taken, so only the offer
        // itself is done under the lock.
        QueuedPacket queuedPacket = new QueuedPacket(reader, flags, data);
        synchronized (queue) {
            queue.offer(queuedPacket);
        }
    }

    public QueuedPacket pop() {
        synchronized (queue) {
            // poll returns null when the queue is empty, so callers must check for null.
            return queue.poll();
        }
    }

    public int   size() {
        return queue.size();
    }

    /**
     * One queued entry. The body array is stored as the same reference that was passed in.
     */
    public class QueuedPacket {

        // Properties
        private PacketType reader;
        private byte flags;
        private byte[] data;

        public QueuedPacket(int type, byte flags, byte[] data) {
            this.reader = PacketType.fromCode(type);
            this.flags = flags;
            this.data = data;
        }

        public PacketType getType() {
            return reader;
        }

        public byte getFlags() {
            return flags;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s, [%s]", reader, HexUtil.toHexString(data));
        }
    }

}
