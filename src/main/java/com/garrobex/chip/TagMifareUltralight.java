/*
 * Handles tags with 4-byte pages and tracks the tag size in pages through blockNumber. The write
 * requests and readUserData only record a request flag and the data, then call
 * setReadTagInfoParameters(2, 4). parseTagDataInfoBlocks decodes a 16-byte tag info block into
 * writability and a page count. prepareWrite uses that page count: it prepends a capability
 * container to NDEF writes, checks capacity and signals the reader. prepareRead and
 * prepareNdefRead set the page window that getNextUserMemoryBlock walks.
 */
package com.garrobex.chip;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class TagMifareUltralight extends BasicTag {
	/**
	 * setLockTagParameters pairs this with maxWriteSize 2. Its bytes 2 and 3 are 0xFF, at the same
	 * offsets that parseTagDataInfoBlocks requires to be zero before it allows writing.
	 */
	private byte[] lockBytes = {0x0, 0x0, (byte)0xff, (byte)0xff };
	
	/**
	 * Defaults describe 15 pages of 4 bytes. parseTagDataInfoBlocks may change blockNumber later.
	 */
	public TagMifareUltralight(ReaderHost host) {
        super(host);
        readIndex = 3;
        blockSize = 4;
        startBlock = 4;
        maxWriteSize = 4;
        blockNumber = 15;
	}
	@Override
	public void writeUserDataString(int iSize, String sData) {
		BasicChip.logger.putt("TagMifareUltralight.writeUserData\n");
		if (iSize > maxWriteSize) {
			maxWriteSize = iSize;
		}
    	userData = sData.getBytes();
    	rawData = (byte[])userData.clone();
    	userData = padToBlockSize(userData);
		BasicChip.logger.putt("TagMifareUltralight.writeNDEFMessage before writing NDEF we need to know tag data layout\n");
    	userDataWriteRequested = true;
    	setReadTagInfoParameters(2, 4);
	}
	
	
	@Override
	public void setLockTagParameters() {
		BasicChip.logger.putt("TagMifareUltralight.lockTag\n");
		userData = lockBytes;
		maxWriteSize = 2;

	}    
	@Override
	public void writeNDEFMessage(int iOffset, byte[] newData) {
		BasicChip.logger.putt("TagMifareUltralight.writeNDEFMessage offset =%d , data =%s\n", iOffset, Arrays.toString(newData));
		BasicChip.logger.putt("TagMifareUltralight.writeNDEFMessage before writing NDEF we need to know tag data layout\n");
    	ndefWriteRequested = true;
		userData = newData;
		rawData = (byte[])userData.clone();
		maxWriteSize = iOffset;
    	setReadTagInfoParameters(2, 4);
	}
   
	@Override
	public void readUserData(int iOffset) {
		super.readUserData(iOffset);
		BasicChip.logger.putt("TagMifareUltralight.readUserData size =%d bytes\n", iOffset);
		BasicChip.logger.putt("TagMifareUltralight.readUserData before reading user data we need to know tag data layout\n");
    	userDataReadRequested = true;
    	clearBuffer();
    	setReadTagInfoParameters(2, 4);
	}
	@Override
	public void prepareNdefRead() {
		clearBuffer();
		ndefReadRequested = true;
		startBlock = 4;
		lastReadBlock = blockNumber;
		BasicChip.logger.putt("TagMifareUltralight.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =\n", startBlock, blockNumber);
	}
	@Override
	public void prepareRead() {
		clearBuffer();
		startBlock = 4;
		lastReadBlock = blockNumber;
		BasicChip.logger.putt("TagMifareUltralight.setReadUserDataWithoutTagInfoParameters set offset =%d, page numbers =\n", startBlock, blockNumber);
	}

	@Override
	public void prepareWrite() {
		    if ( userData != null ) {
		    	// An NDEF write starts at page 3 with the capability container prepended below;
		    	// user data keeps the page it was given (page 4 at the least).
		    	if (ndefWriteRequested) {
					BasicChip.logger.putt("TagMifareUltralight.writeDataAfterGetTagInfo set offset = 3\n");
		    		maxWriteSize = 3;
		    	}
		        // Size byte 0x12, written by appendOtpPage, is the byte that
		        // parseTagDataInfoBlocks maps to 39 pages, so the written container matches this
		        // branch.
		        if (blockNumber == 39) {// Ultralight C
					BasicChip.logger.putt("TagMifareUltralight.writeDataAfterGetTagInfo UltralightC\n");
		            ByteArrayBuffer ba = new ByteArrayBuffer(0);
		            if (ndefWriteRequested) {
		            	appendOtpPage(ba);
		            }
		            ba.append(userData, 0, userData.length);
		            userData = padToBlockSize(ba.toByteArray());
		        }
		        else { // Ultralight
					BasicChip.logger.putt("TagMifareUltralight.writeDataAfterGetTagInfo Ultralight\n");
		            ByteArrayBuffer ba = new ByteArrayBuffer(0);
		            if (ndefWriteRequested) {
		                appendMadSector(ba);
		            }
		            ba.append(userData, 0, userData.length);
		            userData = padToBlockSize(ba.toByteArray());
		        }
				BasicChip.logger.putt("TagMifareUltralight.writeDataAfterGetTagInfo data size is %d\n", userData.length);
		        if ( userData.length > blockNumber*blockSize-maxWriteSize*blockSize ) {
					BasicChip.logger.putt("!!!!1TagMifareUltralight.Error. Data to write is bigger than tag capacity !!!!!!!\n");
		            reader.showMessage("Error. Data to write is bigger than tag capacity");
		        }
		        else {
					BasicChip.logger.putt("TagMifareUltralight.writeData = %s\n", Arrays.toString(userData));
		        	reader.onCardEvent(4);
		        }
		    } else {
				BasicChip.logger.putt("TagMifareUltralight.m_WriteUserData IS NULL!!!\n");
			}
		    ndefWriteRequested = false;
		    userDataWriteRequested = false;
	}
	
	/**
	 * Size byte 0x06 maps back to 15 pages in parseTagDataInfoBlocks.
	 */
	private void appendMadSector(ByteArrayBuffer buf) {
		BasicChip.logger.putt("TagMifareUltralight.appendMAD1SectorOData\n");
		// capability container for Ultralight
		byte[] ss = {(byte)0xE1,0x10, 0x06, 0x00};
		buf.append(ss, 0, ss.length);
	}
	
	private void appendOtpPage(ByteArrayBuffer buf) {
		BasicChip.logger.putt("TagMifareUltralight.appendOTPNFCPageUltarlightC\n");
		byte[] ss = {(byte)0xE1,0x10, 0x12, 0x00};
		buf.append(ss, 0, ss.length);
	}
	
	@Override
	public boolean isAuthRequired() {
		return false;
	}
	
	@Override
    public void onDataReceived(int offset, byte[] newData) {
		// The completeness check runs on the whole accumulated buffer, not just this chunk, so
		// NDEF markers spread over several pages are still found. Reader states 0 and 9 skip the
		// check.
		byte[] nd = (byte[])(newData.clone());
		buffer.append(nd, 0, nd.length);
		byte[] buf = (byte[])buffer.toByteArray().clone();
		if (reader.getReaderState() != 0 && reader.getReaderState() != 9) {
			if (ndefReadRequested && hasNdefMarkers(buf)) {
				if ( isNdefDataFull(buf) ) {
					resetBlockNumber();
				}
			}
		}
	}

	@Override
	public int getNextUserMemoryBlock(int iCurBlock) {
		BasicChip.logger.putt("TagMifareUltralight.getNextUserMemoryBlock iCurBlock = %d m_iLastReadBlock = %d\n", iCurBlock, lastReadBlock);
		iCurBlock++;
		return ((lastReadBlock <= 0 || iCurBlock < lastReadBlock) && iCurBlock < blockNumber) ? iCurBlock: -1;
		
	}

	@Override
	public void parseTagDataInfoBlocks(byte[] tagDataInfo) {
		boolean isPage3Blank = true;
		if (tagDataInfo.length == 16) {//4*4 = 16
			byte[] buf = (byte[])tagDataInfo.clone();
			if ( buf[2] == 0 && buf[3] == 0 ) {
				BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks LOCK0 & LOCK1 is 00h so we can write\n");
				ndefValid = true;
				
			} else {
				BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks LOCK0 & LOCK1 is NOT 00h so we can only read\n");
				ndefValid = false;
			}
			if (buf[4] == 0 && buf[5] == 0 && buf[6] == 0 && buf[7] == 0 ) {
				BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks Page3 is BLANK\n");
			} else {
				isPage3Blank = false;
				if (buf[4] == (byte)0xE1 &&	buf[5] == (byte)0x10 ) {
					BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks TAG is NDEF formatted: %02X\n", buf[6]);
					switch ( buf[6] ) {
						case 0x12:
							BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks TAG is Ultralight C\n");
							blockNumber = 39;
						break;
						case 0x6d:
							BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks TAG is NTAG216\n");
							blockNumber = 221;readIndex = 8;
						break;
						case 0x06:
							BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks TAG is Ultralight\n");
							blockNumber = 15;
						break;
						default:
							BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks TAG is Ultralight Family\n");
							blockNumber = 15;
						break;
					}
				}
			}
			
			// blank page 3 followed by an erased page means a blank Ultralight
			if (isPage3Blank && buf[8] == (byte)0xff &&
				buf[9] == (byte)0xff && buf[10] == (byte)0xff && buf[11] == (byte)0xff ) {
				BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks TAG is BLANK Ultralight\n");
				blockNumber = 15;
			}
		} else {
			BasicChip.logger.putt("TagMifareUltralight parseTagDataInfoBlocks we don't get 4 pages (16 bytes)\n");
		}
	}
	
	@Override
	public int getNextBlock(int iCurBlock) {
		iCurBlock++;
		return (iCurBlock < blockNumber) ? iCurBlock: -1;
	}
	
}
