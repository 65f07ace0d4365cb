// Stand-in of the Play licensing library's ServerManagedPolicy (not served here): keeps the last answer, obfuscated, in the preferences file that MainActivity reads back.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	/** The file and key MainActivity reads the last answer from. */
	private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";

	private final PreferenceObfuscator preferences;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
		preferences = new PreferenceObfuscator(context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE), obfuscator);
	}

	@Override
	public void processServerResponse(int response) {
		preferences.putString(PREF_LAST_RESPONSE, Integer.toString(response));
		preferences.commit();
	}
}
