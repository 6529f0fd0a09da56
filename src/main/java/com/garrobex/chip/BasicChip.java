/*
 * Base for reader-side chip drivers. It keeps loaded keys, per-block and per-sector key choices
 * and authenticated sectors, decides when a block needs authentication and which key slot to use,
 * and hands outgoing data out one block at a time. Its send and write helpers prepare the current
 * tag and then pass a numeric command id to notifyChip, which subclasses handle.
 * processNextCommand drains the command queue first and only then the active job. finishJob stops
 * the queue and reports the result to the listener.
 */
package com.garrobex.chip;

import com.garrobex.loggerlib.Logger;

import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

public  abstract class BasicChip implements TagFeature, ReaderHost 
{
	 /**
	  * Assigned from outside; any method that asks for block or sector size dereferences it, so it
	  * must be set first.
	  */
	 public BasicTag tag;
	
	 
	protected int m_iSectorBase=0;
	/**
	 * Outgoing bytes and the read position that readNextChunk and hasMoreData walk through; data
	 * must be set before either is called.
	 */
	protected byte[] data;
	protected int offset;
	protected int lastKeySlot = 0;
	/**
	 * Emptied and refilled by resetDefaultKeysStack and consumed by popDefaultKey.
	 */
	protected Stack<byte[]> m_DefaultKeysStack = new Stack<byte[]>();
	/**
	 * Maps a key slot number to key bytes; filled by loadKey and read through getKey.
	 */
	protected HashMap<Integer, byte[]> m_KeySlots =  new HashMap<Integer, byte[]>();
	/**
	 * Block and sector maps hold key slot numbers looked up by getKeyNumForBlock; clearCaches
	 * empties both along with authenticatedSectors.
	 */
	protected HashMap<Integer, Integer> m_BlockMap =  new HashMap<Integer, Integer>();
	protected HashMap<Integer, Integer> m_SectorMap =  new HashMap<Integer, Integer>();
	protected HashMap<Integer, Boolean> authenticatedSectors =  new HashMap<Integer, Boolean>();
	protected int defaultKeyNum = 0;
	public CommandQueue queue;
	public Job job;
	protected ChipListener listener;
	
	/**
	 * Static, so setLogger replaces it for every chip, and BasicTag and Job log through the same
	 * object.
	 */
	public static Logger logger = new Logger();
	public BasicChip(ChipListener listener)
	{
		// Fills the default key stack so popDefaultKey has keys from the start.
		resetDefaultKeysStack();
		this.listener = listener;
		logger.putt("BasicChip object created END\n");
	}	

	public void setLogger(Logger _logger)
	{
		logger = _logger;
		logger.putt("BasicChip:setLogger\n");
	}
	public byte[] process(byte[] bytes)
	{
		return null;
	}
	
	public static String getStatusText(int iStatus)
    {
		return ChipErrors.getErrorText(iStatus);
    }
	
	public void loadKey(int iSlot, byte[] data, boolean bUseAsDefaultKey)
    {
    	logger.putt("BasicChip.loadKey to slot %d default: %B\n",iSlot,bUseAsDefaultKey);
    	logger.putHex(data);
		// Stores a copy, so later changes to the caller's array do not alter the slot; loading the
		// same slot again replaces its key.
		m_KeySlots.put(iSlot, data.clone());
		
		if(bUseAsDefaultKey)
			defaultKeyNum = iSlot;	
		
		lastKeySlot = iSlot; 
    }
    
	public void setKeyForSector(int iSector, int iKeyNum)
    {
    	logger.putt("BasicChip.setKeyForSector sector %d to keynum %d\n",iSector,iKeyNum);
    	m_SectorMap.put(iSector, iKeyNum);
    }
    
	/**
	 * Example with a sector size of 4: block 9 is in sector 2. If that sector is marked
	 * authenticated the answer is false. Otherwise it is true only when block 9 has its own key
	 * entry, since 9 is not the first block of its sector and is not below 4. Tags whose
	 * isAuthRequired is false never need it.
	 */
	public boolean isAuthenticationRequired(int iBlock)
	{
		 if(tag.isAuthRequired())
		 {
			//skip sectors that are already authenticated
			int iSector = iBlock / tag.getSectorSize();
			Boolean bIsAuthenticated = authenticatedSectors.get(iSector);
			if( bIsAuthenticated != null && bIsAuthenticated)
			{
				logger.putt("BasicChip.isAuthenticationRequired sector is authenticated No need to auth again\n");
				return false;
			}
			
			if(m_BlockMap.containsKey(iBlock))
			{
				logger.putt("BasicChip.isAuthenticationRequired m_BlockMap contains key\n");
				return true;
			}
			
			//check if block is first in sector
			if((iBlock % tag.getSectorSize()) == 0)
			{
				logger.putt("BasicChip.isAuthenticationRequired m_BlockMap contains key\n");
				return true;
			}

			//blocks below 4 always need authentication
			if(iBlock < 4)
			{
				logger.putt("BasicChip.isAuthenticationRequired m_BlockMap contains key\n");
				return true;
			}
		 }
		
		return false;
	}
	
	/**
	 * Lookup order is the block map, then the sector map (only for the first block of a sector),
	 * then defaultKeyNum. With a sector size of 4, block 8 consults sector 2 while block 9 falls
	 * through to the default.
	 */
	public int getKeyNumForBlock(int iBlock)
    {
    	Integer iKeyNum = m_BlockMap.get(iBlock);
    	if(iKeyNum != null) return iKeyNum;
    	
    	//check if first block in sector - and there is key mapped
    	if((iBlock % tag.getSectorSize()) == 0)
    	{
    		Integer iKeyNumSector = m_SectorMap.get(iBlock / tag.getSectorSize());
    		if(iKeyNumSector != null) return iKeyNumSector;
    	}
    		
    	return defaultKeyNum;
    }
    
	
	
    
	 @Override
	 public void onCardEvent(int event){}
	 
	 // command ids are handled by subclasses
	 public void notifyChip(int iCommand){}
    
    @Override
    public void setSectorKey(int iSector, int iKey)
    {
    	setKeyForSector(iSector, iKey);
    }
    
    @Override
    public void clearCaches() 
	{
		m_BlockMap.clear();
		m_SectorMap.clear();
		authenticatedSectors.clear();
	}
	
	@Override
	public void showMessage(String sMessage) 
    {
        listener.showMessage(sMessage);
    }
    
    @Override
    public int getReaderState()
	{
		// Reports the queue's capacity; BasicTag.onDataReceived compares this value with 0 and 9.
		// Requires queue to be set.
		return queue.getCapacity();
	}
    
    public BasicTag getTag() 
    {
		return tag;
	}
    
	protected byte[] getKey(int iSlot)
    {
		byte[] bt = m_KeySlots.get(iSlot);
    	// A slot with no loaded key yields the all-0xFF key instead of null.
    	return (bt == null) ? BasicTag.KEY_ALL_FF : bt;
    }
	
	/**
	 * Example with 10 bytes of data and a block size of 4: calls return bytes 0-3, then 4-7, then
	 * bytes 8-9 followed by two zeros from the fresh array, then null. When exactly one block
	 * remains, the else branch copies it and moves offset to the end.
	 */
	protected byte[] readNextChunk() 
    {
        if (offset >= data.length) 
        {
            return null;
        }

        int iBlockLen = tag.getBlockSize();
        byte[] abtChunk;

        abtChunk = new byte[iBlockLen];

        if (offset + iBlockLen < data.length) 
        {
            System.arraycopy(data, offset, abtChunk, 0, iBlockLen);
            offset += iBlockLen;
        } 
        else 
        {
            System.arraycopy(data, offset, abtChunk, 0, data.length - offset);

            int iZeroFillSize = iBlockLen - data.length - offset - 1;

            for (int i = 0; i < iZeroFillSize; i++) 
            {
                abtChunk[iBlockLen - 1 - i] = 0;
            }

            offset = data.length;
        }

        return abtChunk;
    }

	protected boolean hasMoreData() 
	{
        return (offset < data.length);
    }
    
    /**
     * Returns null instead of throwing once every key has been popped.
     */
    public byte[] popDefaultKey()
	{
		byte[]baKey = null;
		try
		{
			baKey = (byte[])m_DefaultKeysStack.pop(); 
		}
		catch(EmptyStackException e)
		{
		}
		return baKey;
	}
    
    /**
     * Pushes in reverse so pops return the all-0xFF key, then the A0 key, then the empty key,
     * matching the indices of BasicTag.DEFAULT_KEYS.
     */
    public void resetDefaultKeysStack(){ 
		logger.putt("BasicChip.resetDefaultKeysStack\n");
		m_DefaultKeysStack.clear();
		m_DefaultKeysStack.push(BasicTag.EMPTY_KEY);
		m_DefaultKeysStack.push(BasicTag.KEY_A0);
		m_DefaultKeysStack.push(BasicTag.KEY_ALL_FF);
	}
    
    public void loadDefaultKeys() 
	{
		logger.putt("BasicChip.loadDefaultKeys\n");
		
		resetDefaultKeysStack();
		// After the reset this pop yields KEY_ALL_FF, whose index in DEFAULT_KEYS is 0, so it goes
		// into slot 0 without becoming the default key. indexOf compares array references, which
		// finds it because the same array object is used.
		byte[] baKey = popDefaultKey();
		if(baKey != null)
		{
			loadKey(Arrays.asList(BasicTag.DEFAULT_KEYS).indexOf(baKey), baKey, false);
		}
	}
	
	public void sendRestoreCommand() 
	{
		notifyChip(108);
	}
	
	public void sendIncrementCommand() 
	{
		notifyChip(109);
	}
	
	public void sendAuthCommand() 
	{
		notifyChip(106);
	}
	
	public void writeBlock(int iBlockIndex, byte[] bytes) 
	{
		tag.writeNDEFMessage(iBlockIndex, bytes);
        notifyChip(130);
	}
	
	/**
	 * Stores the data on the tag before sending the id, so the subclass finds it in place; bEmpty
	 * only selects which id is sent.
	 */
	public void writeBlockWithFlag(int iBlockIndex, byte[] bytes, boolean bEmpty) 
	{
		tag.writeNDEFMessage(iBlockIndex, bytes);
		if(bEmpty)
			notifyChip(131);
		else
			notifyChip(130);
	}
	
	public void writeUserData(int iSize, String userDataString) 
	{
		tag.writeUserDataString(iSize, userDataString);
        notifyChip(129);
	}
	
	public void sendTransferCommand() 
	{
		notifyChip(110);
	}
	
	/**
	 * Prepares a 1024-byte NDEF read on the tag before sending the command id.
	 */
	public void sendGetVersionCommand() 
	{
		tag.setupNdefRead();
        notifyChip(103);
	}
	
	public void readUserData(int iBytesToRead) 
	{
		tag.readUserData(iBytesToRead);
        notifyChip(102);
	}
	
	/**
	 * Stops the queue only when both queue and job exist, but always ends the job and reports its
	 * id and iResult to the listener, so job must be set.
	 */
	protected void finishJob(int iResult) 
	{
		if(queue != null)
			if(job !=null)
				queue.stop();
		
		job.endJob();
		listener.jobDone(job.getJobId(), iResult);
	}

	/**
	 * Returns true when a command was dispatched. Queue commands always come first. A job command
	 * is taken only when the queue is empty and the job is active; the queue is then stopped
	 * before the command goes to onCardEvent. Both queue and job must be set.
	 */
	public boolean processNextCommand()
    {
        boolean bResult = false;
        int iNextCommand = queue.dequeue();

        if(iNextCommand >= 0)
        {
            executeCommand(iNextCommand);
            bResult = true;
        }
        else
        {
        	if(job.isActive())
        	{
				int iJobCommand = job.dequeue();
				if(iJobCommand >= 0)
				{
					queue.stop();
					onCardEvent(iJobCommand);
                	bResult = true;
				}
        	}
        }
        return bResult;
    }
	
	protected abstract void executeCommand(int iNextCommand);
}
