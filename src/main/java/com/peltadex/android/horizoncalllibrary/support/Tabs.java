/*
 * Integer tab positions, from recents at 0 through browser at 4, shared across the library.
 */
package com.peltadex.android.horizoncalllibrary.support;

public class Tabs {
	static public final int RECENTS = 0;
	static public final int CONVERSATIONS = 1;
	static public final int CONTACTS = 2;
	static public final int SETTINGS = 3;
	static public final int BROWSER = 4;
}
