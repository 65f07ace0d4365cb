/*
 * Integer codes for message direction, with a count that sizes lookups indexed by them.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

public class Direction {
    public static final int INCOMING = 0;
    public static final int OUTGOING = 1;
    public static final int INCOMING_SMS = 2;
    public static final int OUTGOING_SMS = 3;

    /**
     * Matches the four constants 0 to 3, so a table indexed by direction needs exactly this
     * length.
     */
    public static int GetTypeCount() {
	return 4;
    }
}
