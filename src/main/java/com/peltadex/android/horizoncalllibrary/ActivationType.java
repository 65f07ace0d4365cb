/*
 * Lists the three activation kinds, including None for no activation.
 */
package com.peltadex.android.horizoncalllibrary;

public enum ActivationType {
	WebToken_NewUser,
	UserExtAndPin_MigrateUser,
	None
}
