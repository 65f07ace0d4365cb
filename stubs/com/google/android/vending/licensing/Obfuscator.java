// Stand-in of the Play licensing library's Obfuscator (not served here): hides values stored on the device, each bound to its key.
package com.google.android.vending.licensing;

import java.security.GeneralSecurityException;

public interface Obfuscator {

	String obfuscate(String original, String key);

	/** Throws when the value was not made by this obfuscator for this key. */
	String unobfuscate(String obfuscated, String key) throws GeneralSecurityException;
}
