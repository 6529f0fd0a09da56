/*
 * Differs from BasicTag only by setting readIndex to 11.
 */
package com.garrobex.chip;

public class TagVariantEleven extends BasicTag {
	TagVariantEleven(ReaderHost host) {
		super(host);
	    readIndex = 11;
	}
}
