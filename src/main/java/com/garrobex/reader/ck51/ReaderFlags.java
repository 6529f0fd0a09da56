package com.garrobex.reader.ck51;

/**
 * The five option bits of the reader's working mode (command 17); CK51x7Chip.encodeFlags packs them.
 */
class ReaderFlags {
	private final boolean option1, option2, option3, option4, option5;

	ReaderFlags(boolean option1, boolean option2, boolean option3, boolean option4, boolean option5) {
		this.option1 = option1;
		this.option2 = option2;
		this.option3 = option3;
		this.option4 = option4;
		this.option5 = option5;
	}

	boolean isOption1() { return option1; }
	boolean isOption2() { return option2; }
	boolean isOption3() { return option3; }
	boolean isOption4() { return option4; }
	boolean isOption5() { return option5; }
}
