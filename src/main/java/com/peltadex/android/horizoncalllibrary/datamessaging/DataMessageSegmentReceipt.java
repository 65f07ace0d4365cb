/*
 * Lists the receipt kinds, each paired with an int: 0 for none, 1 for acknowledgement and 2 for
 * read receipt.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public enum DataMessageSegmentReceipt {
    None(0),
	Ack(1),
	ReadReceipt(2);

    /**
     * 1 and 2 occupy separate bits, so OR-ing them gives 3.
     */
    private final int bitfield;

    DataMessageSegmentReceipt(int bitfield) {
        this.bitfield = bitfield;
    }

    public int getBitField() {
        return bitfield;
    }
}
