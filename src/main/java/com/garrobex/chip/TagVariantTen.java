/*
 * Differs from BasicTag only by setting readIndex to 10.
 */
package com.garrobex.chip;

public class TagVariantTen extends BasicTag {
	TagVariantTen(ReaderHost host) {
		super(host);
	    readIndex = 10;
	}
}
