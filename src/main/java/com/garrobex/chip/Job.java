/*
 * Holds one job's id, an active flag and its own first-in, first-out list of command ids; dequeue
 * returns -1 when none remain. BasicChip takes commands from it only while it is active and the
 * chip's queue is empty, and finishJob ends it.
 */
package com.garrobex.chip;

import java.util.Vector;

public class Job 
{
	protected boolean active;
	protected Vector<Integer> pending = new Vector<Integer>();
	protected int jobId;
	public Job(int jobId)
	{
		this.jobId = jobId;
	}
	
	public void enqueue(int iCommand)
	{
		pending.add(iCommand);
	}
	
	public int dequeue()
	{
		int iReturnValue = -1;
		
		if(pending.size() == 0)
		{
			// no pending commands
		}
		else
		{
			iReturnValue = pending.remove(0);;
		}
		return iReturnValue;
	}
	
	public void startJob()
	{
		BasicChip.logger.putt("Job.startJob!!!!!!!!\n");
		active= true;
	}
	
	public void endJob()
	{
		BasicChip.logger.putt("Job.endJob!!!!!!!!!\n");
		active= false;
	}
	
	public int getJobId()
	{
		return this.jobId;
	}
	
	public boolean isActive()
	{
		BasicChip.logger.putt("Job.isJobActive %b\n",active);
		return active;
	}
}
