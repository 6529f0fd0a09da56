/*
 * Callbacks a chip uses to report to its owner: card arrival, discovery and removal, identifiers
 * read, outgoing data, messages and finished jobs, plus the Android context.
 */
package com.garrobex.chip;

import android.content.Context;

import com.garrobex.contactless.RS4ContactlessConfig;

public interface ChipListener 
{
	void contactlessConfigRead(RS4ContactlessConfig r4cc);
	void messageCardDiscovered(BasicTag tag);	
	void messageCardArrived(); 
	void messageCardRemoved();
	void newPACS(byte[] pacs);
	void newCSN(String csn);
	void sendData(byte[] bytes);
	void showMessage(String txt);
    void jobDone(int job_id, int result);
    Context getContext();
}
