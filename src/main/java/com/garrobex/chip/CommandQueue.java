/*
 * First-in, first-out list of integer command ids. dequeue returns -1 when the list is empty, so
 * ids must be non-negative to be told apart. The started flag only records start and stop: enqueue
 * and dequeue ignore it, and capacity is only reported back.
 */
package com.garrobex.chip;

import java.util.Vector;

public class CommandQueue 
{
	protected boolean started;
	protected Vector<Integer> commands = new Vector<Integer>();
	TagFeature chip;
	protected int capacity;
	public CommandQueue(TagFeature c, int iCapacity)
	{
		this.chip = c;
		this.capacity = iCapacity;
	}

	public void enqueue(int iCommand)
	{
		commands.add(iCommand);
	}
	
	public int dequeue()
	{
		int iReturnValue = -1;
		
		if(commands.size() == 0)
		{
			// no pending commands
		}
		else
		{
			iReturnValue = commands.remove(0);;
		}
		return iReturnValue;
	}
	
	public boolean start()
	{
		started= true;
		return true;
	}
	
	public boolean stop()
	{
		started= false;
		return true;
	}
	
	public int getCapacity()
	{
		return capacity;
	}

	public boolean isRunning() { return started; }
}
