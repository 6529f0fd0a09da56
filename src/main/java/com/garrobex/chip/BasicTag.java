/*
 * Models a contactless tag as seen through a ReaderHost. createTag picks a tag class from the
 * card's ATR bytes. The tag then tracks which blocks to read, collects received bytes in a growing
 * buffer and recognises when a complete NDEF message has arrived. readUserData and
 * setReadTagInfoParameters set the block range that getNextUserMemoryBlock walks. onDataReceived
 * appends each reply and resets blockNumber to -1 once a requested NDEF message is complete, so
 * the next block lookup returns -1. Static helpers convert bytes to hex, pad data to whole blocks
 * and check that written bytes reappear in a read-back.
 */
package com.garrobex.chip;

import static com.garrobex.chip.BasicChip.logger;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class BasicTag 
{
	final public static byte[] KEY_ALL_FF={(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};//index 0 ALL FFs
	final public static byte[] KEY_A0	  ={(byte)0xa0,(byte)0xa1,(byte)0xa2,(byte)0xa3,(byte)0xa4,(byte)0xa5};//index 1 A0s
	final public static byte[] EMPTY_KEY ={};//index 2 EMPTY
	/**
	 * BasicChip.loadDefaultKeys finds keys here by reference, so the entries must stay the same
	 * array objects as the key constants above.
	 */
	public static byte[][] DEFAULT_KEYS = new byte[][]{KEY_ALL_FF,KEY_A0,EMPTY_KEY};
	protected byte[] userData;
	protected byte[] rawData;
	protected boolean ndefValid;
    protected boolean readProtected;
    protected boolean writeProtected;
    protected boolean formatted;
    protected boolean ndefReadRequested;
    protected boolean ndefWriteRequested;
    protected boolean userDataReadRequested;
    protected boolean userDataWriteRequested;
	
	protected String dataHex;
	protected boolean verified = false;
    /**
     * Also returned by getCardType as the card type; the base class leaves it at 0.
     */
    protected int readIndex = 0;
    protected int startBlock = 0;
    /**
     * Raised by writeUserDataString to the largest size passed in.
     */
    protected int maxWriteSize = 1;
    protected int blockSize = 4;
    protected int pageSize = 4;
    /**
     * Exclusive upper block bound used by getNextUserMemoryBlock; -1 means no read is in progress.
     */
    public int blockNumber = -1;
    /**
     * Optional tighter exclusive bound set by setReadTagInfoParameters; ignored while not
     * positive.
     */
    public int lastReadBlock= -1;
    protected boolean initialized=false;
    protected ReaderHost reader;
	/**
	 * Grows as replies arrive; readUserData and setReadTagInfoParameters empty it when a read is
	 * set up.
	 */
	public volatile ByteArrayBuffer buffer;
    
    public BasicTag(ReaderHost r)
    {
    	this.reader = r;
    	readIndex = 0;
    	buffer = new ByteArrayBuffer(0);
    }
    
	
    /**
     * Returns null only when atrData is null; every other input yields a tag, falling back to a
     * plain BasicTag when the layout is not recognised. Only 20-byte ATRs are decoded by field:
     * byte 12 selects the family and, for family 0x03, byte 14 selects the card. For example, byte
     * 12 = 0x03 with byte 14 = 0x02 gives TagNdef256. ATRs of length 5, 6 and 12 each go through
     * their own comparison, and any other length is logged and treated as undefined.
     */
    static public BasicTag createTag(ReaderHost reader,byte[] atrData)
    {
         BasicTag tag = null;
         
         if (atrData == null) 
         {
             logger.putt("Unable to get ATR of tag\n");
         }
         else
         {
             if (atrData.length == 20)
             {
                 // index 12 is the FICC field
                 int ficc = atrData[12] & 0xFF;

                 switch (ficc) 
                 {
                 
                 // FICC == 3 identifies Mifare Classic and Ultralight cards
                 case 0x03:
                     // Index 14 is the SKA field.
                     if ((atrData[14] & 0xFF) == 0x01) 
                     {
                         // SKA == 1 is Mifare 1k Class
                         tag = new TagMifareClassic1k(reader);
                     logger.putt("Mifare Classic 1K card detected.\n");
                     } else if ((atrData[14] & 0xFF) == 0x02) 
                     {
                         // SKA == 2 is Mifare 4k Class
                         tag = new TagNdef256(reader);
                         logger.putt("Mifare Classic 4K card detected.\n");
                     } else if ((atrData[14] & 0xFF) == 0x03) 
                     {
                         // SKA == 3 is Mifare Ultralight
                         tag = new TagMifareUltralight(reader); 
                         logger.putt("Mifare Ultralight card detected.\n");
                     }
                     else if ((atrData[14] & 0xFF) == 0x3A) 
                     {
                         // SKA == 0x3A is Mifare UltralightC
                         tag = new TagVariantTen(reader); 
                         logger.putt("Mifare UltralightC card detected.\n");
                     } else 
                     {
                     	tag = new BasicTag(reader);
                         logger.putt("Undefined ATR card detected\n");
                         logger.putHex(atrData);
                     }
                    
                     break;
                 
                 case 0x0A:
                 	tag = new TagSequentialReader(reader);
                     logger.putt("iClass H10301 card detected.\n");
           
                     break;
                     
                 case 0x0B:
                 	tag = new TagIso15693(reader);
                     logger.putt("15693 card detected.\n");
                     break;
                     
                 case 0x40:
                 tag = new TagPagedReader(reader);
                 break;
                 
                 default:
                 	tag = new BasicTag(reader);
                     logger.putt("Undefined card type detected: %02X\n", ficc);
                     break;
                 }
             } 
             else if(atrData.length == 5)//SIO (MIFARE) tag
             {
            	 logger.putt("createTag ATR length is 5\n");
            	 if (Arrays.equals(new byte[]{}, atrData))
                 {
                	 logger.putt("createTag ATR length is 5 and it's SIO Card \n");
                	 tag = new TagMifare(reader);
                 } 
            	 else
                 {
            		 logger.putt("createTag ATR length is 5 and but it doesn't SIO Card \n");
                 	tag = new BasicTag(reader);
                     logger.putt("Undefined ATR card detected\n");
                     logger.putHex(atrData);
                 }
             }
             else if (atrData.length == 6)//NXP DESFire tag
             {
            	 logger.putt("createTag ATR length is 6\n");
            	 if (Arrays.equals(new byte[]{}, atrData))
                 {
                	 logger.putt("createTag ATR length is 6 and it's NXPDesFire \n");
                	 tag = new TagDesfire(reader);
                 } 
            	 else
                 {
            		 logger.putt("createTag ATR length is 6 and but it doesn't NXPDesFire \n");
                 	tag = new BasicTag(reader);
                     logger.putt("Undefined ATR card detected\n");
                     logger.putHex(atrData);
                 }
             }
        		  else if(atrData.length == 12)//Mifare 2K S tag
              {	
              	 logger.putt("createTag Mifare 2K S\n");
             	  if (Arrays.equals(new byte[]{}, atrData))
             	  {
                 	 logger.putt("createTag ATR length is 12 and it's Mifare2K_S \n");
                	 tag = new TagVariantEleven(reader);
             	  }
             	  else
                  {
             		 logger.putt("createTag ATR length is 12 and but it doesn't Mifare2K_S \n");
                 	tag = new BasicTag(reader);
                     logger.putt("Undefined ATR card detected\n");
                     logger.putHex(atrData);
                  }
             	  } 
             else
             {
            	 logger.putt("");
            	 logger.putHex(atrData);
            	 tag = new BasicTag(reader);
            	 logger.putt("Undefined ATR card detected\n");
             }
        }
        return tag;
    }
    
    public void setVerified(boolean _verified)
	{
		this.verified = _verified;
	}
    
    /**
     * Returns the next block, or -1 when the read is over. With blockNumber 257 and lastReadBlock
     * -1, block 10 gives 11 and block 256 gives -1. With lastReadBlock 7, block 6 gives -1. Once
     * resetBlockNumber sets blockNumber to -1, any current block of -2 or more gives -1.
     */
    public int getNextUserMemoryBlock(int iCurBlock)
    {
    	 logger.putt("BasicTag.getNextUserMemoryBlock iCurBlock = %d m_iLastReadBlock = %d, block number %d\n",iCurBlock,lastReadBlock,blockNumber);
    	 if((lastReadBlock > 0) && (((iCurBlock+1) >= lastReadBlock)))
        	return -1;
    	 else if(((iCurBlock + 1) >= blockNumber))
    		 return -1;
    	 else 
    		 return iCurBlock + 1;
    }
    
    public int getNextBlock(int iCurBlock)
    {
        return getNextUserMemoryBlock(iCurBlock);
    }
    
    public void setDataFromBytes(byte[]bytes)
    {
    	// Stores the whole array as uppercase hex, two characters per byte.
    	dataHex = bytesToHex(bytes, -1);
    	android.util.Log.d("", "" + dataHex + "");
    }

    public void onDataReceived(int iBlocIndex, byte[] bytes) 
	{
    // The buffer keeps every reply of the current read, so the NDEF checks below run over
    // everything received so far, not just this chunk.
    buffer.append(bytes, 0, bytes.length);
    byte[] baBuffer = buffer.toByteArray().clone();
  
    // check if we have NDEF tag and data is properly received (reader states 0 and 9 skip the check)
    if(reader.getReaderState() != 0
 			 && reader.getReaderState() != 9
 			 && ndefReadRequested /* set to true by setupNdefRead and prepareNdefRead */
 			 && hasNdefMarkers(baBuffer)
 			 && isNdefDataFull(baBuffer))
 			 {
 		 resetBlockNumber(); //NDEF read is complete
 		 }
	 }
    
    public String getBufferHex()
    {   
    	return bytesToHex(buffer.toByteArray(),-1);
    }
    
    public byte[] getBufferBytes()
    {   
    	return buffer.toByteArray();
    }
    
    public String  getDataHex()
    {
    	android.util.Log.d("", "" + dataHex + "");
    	return dataHex;
    }
    
    public int getReadIndex()
    {
    	return readIndex;
    }
    
    /**
     * The card type that scanners report is the tag's read index (0 undefined, 1 Mifare Classic 1K,
     * 2 Mifare Classic 4K, 3 Ultralight, 4 ISO 15693, 5 iClass, 6 LF Prox, 7 DESFire, 8 NTAG,
     * 9 Seos, 10 Ultralight C, 11 Mifare Plus 2K S).
     */
    public int getCardType()
    {
    	return readIndex;
    }
    
    public int getBlockSize()
    {
    	return blockSize;
    }
    
    public int getStartBlock()
    {
    	return startBlock;
    }
    
    public int getMaxWriteSize()
    {
    	return maxWriteSize;
    }
    
    public void clearBuffer()
    {
    	this.buffer.clear();
    }

	/**
	 * Unlike prepareNdefRead, this also sets the block range for 1024 bytes and empties the
	 * buffer, through readUserData.
	 */
	public void setupNdefRead()
	{
		logger.putt("BasicTag.setNDEFToReadParameters set user data size to %d\n",1024);
		ndefReadRequested = true; 
		readUserData(1024);
	}
	
	public void writeNDEFMessage(int iIndex, byte[] bytes) 
	{
		logger.putt("BasicTag.writeNDEFMessage\n");
		logger.putt("BasicTag. not implemented\n");
	}
	
	/**
	 * Always leaves blockNumber equal to iSize / blockSize + 1. For example, 1024 bytes with
	 * 4-byte blocks gives 257, so getNextUserMemoryBlock ends the walk after block 256; the extra
	 * block covers a size that is not a whole number of blocks. It then empties the buffer and
	 * keeps startBlock at 1 or above.
	 */
	public void readUserData(int iSize)
	{
		int iNumberOfBlocks = (iSize / blockSize) + 1;
		if(blockNumber < iNumberOfBlocks)
		{
			logger.putt("BasicTag.readUserData m_iBlockNumber < iBlockNumber m_iBlockNumber =%d\n", iNumberOfBlocks);
			blockNumber = iNumberOfBlocks;
		}
		else if(blockNumber > iNumberOfBlocks)
		{
			logger.putt("BasicTag.readUserData m_iBlockNumber > iBlockNumber m_iBlockNumber =%d\n", iNumberOfBlocks);
			blockNumber = iNumberOfBlocks;
		}
		else if(blockNumber == -1)
		{
			logger.putt("BasicTag.readUserData m_iBlockNumber == -1\n");
			blockNumber = iNumberOfBlocks;
		}
		else logger.putt("BasicTag.readUserData m_iBlockNumber = %d\n",blockNumber);
		 logger.putt("BasicTag.readUserData from %d size %d\n",1,iSize);
		 logger.putt("BasicTag.readUserData to block %d\n", blockNumber);
		 
		 clearBuffer();
		 
		 if(1 > startBlock)startBlock = 1;
	}
	
	/**
	 * Sets a half-open range: index 4 with 3 blocks gives startBlock 4 and lastReadBlock 7, so
	 * getNextUserMemoryBlock returns -1 after block 6. blockNumber is left as it is and still
	 * bounds the walk.
	 */
	public void setReadTagInfoParameters(int iIndex, int iBlocks)
	{
		clearBuffer();
		startBlock = iIndex;
		lastReadBlock = iIndex + iBlocks;
		logger.putt("BasicTag.setReadTagInfoDataParameters from %d to block %d\n",startBlock,lastReadBlock);
		
	}
	
	public void setLockTagParameters() 
	{
		logger.putt("setLockTagParameters. not implemented in base class\n");	
	}
	
	/**
	 * Encodes with the platform default charset; maxWriteSize only ever grows here.
	 */
	public void writeUserDataString(int iSize,String userDataString)
	{
		logger.putt("BasicTag.writeUserData\n");
 		if(iSize >maxWriteSize)
 			maxWriteSize = iSize;
 		
 		userData = userDataString.getBytes();
 
	}
	
	public byte[] getUserData()
	{
		return this.userData;
	}
	
	/**
	 * Returns a new array and leaves the input unchanged, e.g. {1, 2, 3} becomes {3, 2, 1}.
	 */
	public static final byte[] reverseBytes(byte[] bytes)
	{
		byte[] reversed = new byte[bytes.length];
		logger.putt("change byte order\n");
		for(int i = bytes.length-1 ; i >= 0; i--)
		{
			reversed[bytes.length-i-1] = bytes[i];
		}
		return reversed;
	}
	
	/**
	 * Returns a new array. With a block size of 4, 6 bytes become 8 by appending two zeros, while
	 * 8 bytes come back with the same content.
	 */
	protected byte[] padToBlockSize(byte[] source)
	{
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		buffer.append(source, 0, source.length);
	
		if (source.length % blockSize != 0) 
        {
            int iZeroFillSize = blockSize - (source.length % blockSize);
            {
	            for (int i = 0; i < iZeroFillSize; i++) 
	                buffer.append((byte) 0x00);    
            }
 
            logger.putt("Added %d zero bytes to end of write data\n", iZeroFillSize);
        } 
		return buffer.toByteArray();
	}
	
	public byte[] transformData(byte[] inData) 
    {
        return inData;
    }

	public boolean isAuthRequired()
	{
		return false;
	}
	
	public boolean isLocked()
	{
		return false;
	}
	
	public int getSectorSize()
	{
		return 1;
	}
	
	/**
	 * A len of -1 converts the whole array; a null array produces no characters.
	 */
	protected static String bytesToHex(byte[]bytes,int len) 
	{
		String sb = new String("");
		
		if(bytes != null)
		{
			int length = bytes.length;
			if(len != -1)
				length = len;
			for(int i = 0 ; i < length; i++)
				sb +=String.format("%02X", bytes[i]);
		}
			
		return sb;
	}
	
	public void parseTagDataInfoBlocks(byte[] ulinfo) 
	{
		logger.putt("BasicTag parseTagDataInfoBlocks NOT IMPLEMENTED\n");
	}
	
	public boolean isNdefValid()
	{
		return this.ndefValid;
	}
	public void prepareWrite(){}
	public void prepareRead(){}
	public void prepareNdefRead()
	{
		logger.putt("BasicTag.setNDEFToReadParameters set user data size to %d\n",1024);
		ndefReadRequested = true;
		prepareRead();
	}
	/**
	 * Either protection flag counts as read protection.
	 */
	public boolean isReadProtected() { return readProtected || writeProtected; }
	public boolean isFormatted() {return formatted;} 
	
	public void resetBlockNumber()
    {
    	this.blockNumber = -1;
    }
	
	 /**
	  * True when the bytes hold at least one 0x03 and at least one 0xFE anywhere, in any order;
	  * such values inside payload data count too.
	  */
	 public boolean hasNdefMarkers(byte[] baReceivedBuffer) 
	 {
			boolean dataValid = true;
			boolean foundStart = false;
			boolean foundEnd = false;
			for (int i = 0; i < baReceivedBuffer.length; i++) 
			{
				if(baReceivedBuffer[i] == 0x03)
				{
					logger.putt("BasicTag isNDEFDataStartAndEndBytesFound found START [03] byte!\n");
					foundStart = true;
				}
				else if(baReceivedBuffer[i] == (byte) 0xFE)
				{
					logger.putt("BasicTag isNDEFDataStartAndEndBytesFound found END [FE] byte!\n");
					foundEnd = true;
				}
			}
			
			if((foundStart == false) || (foundEnd == false))
				dataValid = false;
			
			return dataValid;
		}
		
		/**
		 * Expects a 0x03 byte followed by its length bytes. A start at index 2 with length byte
		 * 0x10 needs at least 2 + 2 + 16 = 20 bytes. A length byte of 0xFF means the next two
		 * bytes give a big-endian length, so 0xFF 0x01 0x00 means 256 and the minimum becomes
		 * start + 4 + 256.
		 */
		public boolean isNdefDataFull(byte[] data)
		{
			int foundStartByteIndex = findNdefStartIndex(data);
		    int msgLengthIndex = foundStartByteIndex+1;
			int messageLength = data[msgLengthIndex] & 0xff; //NDEF Message size is held in 1st byte after start byte
			int dataMinSize = 2; // 1 byte for start, 1 for length
			if(messageLength == 255) 
			{ 
				//if an extended message, length should be in the next two bytes
				messageLength = ((data[msgLengthIndex + 1] & 0xff) << 8) | (data[msgLengthIndex + 2] & 0xff);
				dataMinSize = 4;  // 1 byte for start, 3 for length
			}  
			
			logger.putt("isNDEFDataFull NDEF msg size sholud be %d\n",messageLength);
			
			if (data.length >= foundStartByteIndex + dataMinSize + messageLength) 
				return true;
			else 
				return false;
		} 
		
		/**
		 * Returns -1 when no 0x03 byte is present.
		 */
		static int findNdefStartIndex(byte[] data) 
		{
			int foundIndex = -1;
			
			//the first 0x03 byte starts the NDEF message TLV
			for(int i=0;i<data.length;i++)
			{
				if(data[i] == 0x03)
				{
					foundIndex = i;
					logger.putt("NDEFMessageTVLParser foundStartByteIndex %d\n",i);
					break;
				}
			}
			return foundIndex;
		}
		
		/*
		Only checks that the written data is present in the read data,
		not that the NDEF data is actually equal.
		*/
		public static boolean verifyWrite(byte[] dataToWrite, byte[] readData) 
		{
			boolean writeVerified = true;
			
			// A null array on either side counts as not verified.
			if ((dataToWrite == null) || (readData == null)) 
			{
				logger.putt("BasicTag dataToWrite == null || readData == null !!!!!\n");
				writeVerified = false;
			
			}
			else 
			{	
				logger.putHex(readData);
				logger.putHex(dataToWrite);
				int index = indexOfSequence(readData, dataToWrite);
				
				logger.putt("BasicTag index %d\n",index);
				
				if (index < 0) 
					writeVerified = false;
			}
			
			return writeVerified;			
		}
		
		/**
		 * A plain scan that returns the first match. A pattern longer than data gives -1, and an
		 * empty pattern matches at 0.
		 */
		public static int indexOfSequence(byte[] data, byte[] pattern) 
		{
		    for (int i = 0; i < data.length - pattern.length + 1; i++) 
		    {
		        boolean found = true;
		        for (int j = 0; j < pattern.length; j++) 
		        {
		            if (data[i+j] != pattern[j]) 
		            {
		               found = false;
		               break;
		            }
		        }
		        if (found) 
		        	return i;
		    }
		    
		    return -1;
		}

	public byte[] getRawData() {
		return rawData;
	}
}
