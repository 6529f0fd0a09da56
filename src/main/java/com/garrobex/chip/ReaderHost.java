/*
 * Services a tag needs from its reader: cache clearing, messages, reader state, sector keys and
 * card events.
 */
package com.garrobex.chip;

public interface ReaderHost {

    public abstract void clearCaches();

    public abstract void showMessage(String message);

	int getReaderState();
    
	public void setSectorKey(int sector, int keyslot);
	void onCardEvent(int iCardType);
}
