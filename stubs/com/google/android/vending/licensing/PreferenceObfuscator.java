// Stand-in of the Play licensing library's PreferenceObfuscator (not served here): SharedPreferences whose values pass through an Obfuscator.
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

public class PreferenceObfuscator {

	private final SharedPreferences preferences;
	private final Obfuscator obfuscator;
	private SharedPreferences.Editor editor;

	public PreferenceObfuscator(SharedPreferences preferences, Obfuscator obfuscator) {
		this.preferences = preferences;
		this.obfuscator = obfuscator;
	}

	public void putString(String key, String value) {
		if (editor == null) {
			editor = preferences.edit();
		}
		editor.putString(key, obfuscator.obfuscate(value, key));
	}

	/** A value that is missing or can't be read back gives the default. */
	public String getString(String key, String defaultValue) {
		String value = preferences.getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return obfuscator.unobfuscate(value, key);
		} catch (GeneralSecurityException e) {
			return defaultValue;
		}
	}

	public void commit() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
