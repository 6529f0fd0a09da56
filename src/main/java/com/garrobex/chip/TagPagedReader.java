package com.garrobex.chip;

/**
 * LF (Prox) card, which gives its PACS, no CSN or user data.
 */
public class TagPagedReader extends BasicTag {
	public TagPagedReader(ReaderHost host) {
		super(host);
		readIndex = 6;
	}
}
