package com.garrobex.chip;

/**
 * SIO credential on a Mifare card, read like Seos through the secure channel.
 */
public class TagMifare extends BasicTag {
	public TagMifare(ReaderHost host) {
		super(host);
		readIndex = 9;
	}
}
