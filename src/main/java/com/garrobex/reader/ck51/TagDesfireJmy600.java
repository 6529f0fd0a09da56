package com.garrobex.reader.ck51;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

import com.garrobex.chip.BasicTag;
import com.garrobex.chip.ReaderHost;
import com.garrobex.chip.log.Logger;

/**
 * DESFire tag handling for JMY600 based readers.
 *
 */
public class TagDesfireJmy600 extends BasicTag
{

	public static final byte[] CMD_SELECT_APP =
	{ 0x01, 0x00, 0x00 };

	public static final byte[] CMD_COMMIT =
	{ 0x08, 0x00, 0x00 };

	/**
	 * getNextUserMemoryBlock moves forward by blockSize, so each read advances 8 from block 1.
	 */
	TagDesfireJmy600(final ReaderHost host)
	{
		super(host);

		readIndex = 7;
		blockSize = 8;
		startBlock = 1;
		maxWriteSize = 1;
	}

	@Override
	public int getNextUserMemoryBlock(final int currentBlock)
	{

		// A negative block number (an NDEF read complete) is returned as is, which ends the read.
		if (blockNumber < 0)
		{
			return blockNumber;
		}

		// readUserData sets blockNumber to one more than the blocks of the size asked for
		int next = currentBlock + blockSize;
		return next >= (blockNumber - 1) * blockSize ? -1 : next;
	}

	/**
	 * Little-endian three byte form of the value.
	 */
	public static byte[] toThreeBytes(int a)
	{

		// Little-endian, and bits above 24 are dropped. For example, 0x012345 gives {0x45, 0x23,
		// 0x01}.
		byte[] res =
		{ (byte) a, (byte) (a >>> 8), (byte) (a >>> 16) };
		return res;
	}

	/**
	 * The layout is 0x02, then i in three little-endian bytes, then CMD_COMMIT. For example, i =
	 * 10 gives 02 0A 00 00 08 00 00.
	 */
	public static byte[] buildWriteCommand(int i)
	{

		byte[] bytes = toThreeBytes(i);

		ByteArrayBuffer result = new ByteArrayBuffer(0);
		result.append(0x02);
		result.append(bytes, 0, bytes.length);

		result.append(CMD_COMMIT, 0, CMD_COMMIT.length);

		return result.toByteArray();
	}

	@Override
	public void writeUserDataString(final int currentBlock, final String writeData)
	{
		Logger.putt("TagDesfire.writeUserData\n");
	}

	@Override
	public void onDataReceived(final int blockNumber, final byte[] bytesReceived)
	{
		Logger.putt("TagDESFireJMY600.appendUserData\n");

		byte[] received = bytesReceived.clone();

		buffer.append(received, 0, received.length);

		// Trailing zeros are trimmed before the TLV wrapping, because the wrapping appends a final
		// 0xFE that would no longer be last after a trim.
		if (reader.getReaderState() != 0 && ndefReadRequested && isNdefDataFull(buffer.toByteArray()))
		{
			removeNullFromEnd();
			appendTlvStructure();
			resetBlockNumber();
		}
	}

	/*
	 * Reads the message length from the first two bytes and checks that the data holds at least that many bytes.
	 */
	@Override
	public boolean isNdefDataFull(final byte[] userInfo)
	{
		// userInfo needs at least two bytes. The big-endian length counts the bytes after those
		// two. For example, 0x00 0x10 needs 18 bytes in total.
		int length = ((0xFF & userInfo[0]) << 8) | (0xFF & userInfo[1]);

		if (userInfo.length >= length + 2)
		{
			Logger.putt("TagDESFireJMY600 isNDEFDataFull NDEF msg size OK %d\n", Integer.valueOf(length));
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the buffer as 0x03, content, 0xFE. For content of 255 bytes or more, an extra 0xFF
	 * is placed right after 0x03.
	 */
	private void appendTlvStructure()
	{
		Logger.putt("TagDESFireJMY600.appendTVLStrucure\n");

		byte[] currentContent = buffer.toByteArray();

		ByteArrayBuffer newBuffer;

		if (currentContent.length >= 255)
		{
			Logger.putt("TagDESFireJMY600.appendTVLStrucure length >= 255\n");
			newBuffer = new ByteArrayBuffer(0);
			newBuffer.append(0x03);
			newBuffer.append(0xFF);
			newBuffer.append(currentContent, 0, currentContent.length);
			newBuffer.append(0xFE);
		}
		else
		{
			Logger.putt("TagDESFireJMY600.appendTVLStrucure < 255\n");
			newBuffer = new ByteArrayBuffer(0);
			newBuffer.append(0x03);
			newBuffer.append(currentContent, 0, currentContent.length);
			newBuffer.append(0xFE);
		}

		buffer = newBuffer;
		Logger.putHex(buffer.toByteArray());
	}

	/**
	 * Drops the trailing run of zero bytes. For example, {05, 07, 00, 00} becomes {05, 07}. An
	 * all-zero buffer is left unchanged. The buffer must not be empty.
	 */
	private void removeNullFromEnd()
	{

		Logger.putt("TagDESFireJMY600.removeNullFromEnd\n");

		byte[] currentContent = buffer.toByteArray();
		if (currentContent[currentContent.length - 1] == 0x00)
		{
			int index;
			for (index = currentContent.length - 1; index >= 0; index--)
			{
				if (currentContent[index] == 0x00 && index - 1 >= 0 && currentContent[index - 1] != 0x00)
				{
					Logger.putt("TagDESFireJMY600.removeNullFromEnd not null value from the end\n");
					break;
				}

			}

			if (index != -1)
			{
				byte[] newContent = Arrays.copyOfRange(currentContent, 0, index);
				buffer = new ByteArrayBuffer(0);
				buffer.append(newContent, 0, newContent.length);
				Logger.putHex(buffer.toByteArray());
			}
		}
	}

	@Override
	public int getSectorSize()
	{
		return 4;
	}

	@Override
	public boolean isAuthRequired()
	{

		return false;
	}

}
