/*
 * A BasicTag for the given host with readIndex set to 7.
 */
package com.garrobex.chip;

/**
 * NXP DESFire card.
 */
public class TagDesfire extends BasicTag {
	public TagDesfire(ReaderHost host) {
		super(host);
		readIndex = 7;
	}
}
