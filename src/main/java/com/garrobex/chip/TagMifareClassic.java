package com.garrobex.chip;

/**
 * Mifare Classic 1K: 64 blocks of 16 bytes; every sector needs authentication. User data starts at
 * block 1; the tag info read before a read or write is blocks 1 and 2 of sector 0.
 */
public class TagMifareClassic extends NdefTagBase {
	public TagMifareClassic(ReaderHost host) {
		super(host);
		readIndex = 1;
		blockSize = 16;
		blockNumber = 64;
	}

	@Override
	public boolean isAuthRequired() {
		return true;
	}

	@Override
	public void readUserData(int iSize) {
		super.readUserData(iSize);
		setReadTagInfoParameters(1, 2);
	}

	@Override
	public void writeUserDataString(int iSize, String userDataString) {
		super.writeUserDataString(iSize, userDataString);
		setReadTagInfoParameters(1, 2);
	}

	/**
	 * Both info blocks read with the default keys: the card is not locked against them.
	 */
	@Override
	public void parseTagDataInfoBlocks(byte[] tagDataInfo) {
		ndefValid = tagDataInfo.length == 2 * blockSize;
	}

	/** The user data read starts over at block 1, after the tag info read. */
	@Override
	public void prepareRead() {
		clearBuffer();
		startBlock = 1;
		lastReadBlock = -1;
	}

	@Override
	public void prepareWrite() {
		lastReadBlock = -1;
	}
}
