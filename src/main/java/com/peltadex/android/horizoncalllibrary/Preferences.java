/*
 * Reads and writes user settings in one SharedPreferences file named UserSettings, fetched through
 * Session's context on every call. Typed getters and setters store under key.toString(). Each
 * setter commits synchronously before returning, and reset clears the whole file.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.SharedPreferences;

public class Preferences
{
	private static final String PreferencesString = "UserSettings";
	/**
	 * Zero is the value of Context.MODE_PRIVATE, so only this app can read the file.
	 */
	private static final int PrivateMode = 0;
	public static final int MaxQuality = 3;
	
	private static SharedPreferences getPreference()
	{
		// Session.getContext() must already be set before any getter or setter is called.
		return Session.getContext().getSharedPreferences(PreferencesString, PrivateMode);
	}
	
	public static boolean getBoolean(Preference key)
	{
		return getPreference().getBoolean(key.toString(), false);
	}
	
	/**
	 * Unlike the Preference overload, a missing key here reads as true, not false.
	 */
	public static boolean getBoolean(String key)
	{
		return getPreference().getBoolean(key, true);
	}
	
	public static String getString(Preference key)
	{
		return getPreference().getString(key.toString(), "");
	}
	
	public static int getInt(Preference key)
	{
		// Missing numeric keys read as zero, the same for the long and float getters.
		return getPreference().getInt(key.toString(), 0);
	}
	
	public static long getLong(Preference key)
	{
		return getPreference().getLong(key.toString(), 0L);
	}
	
	public static float getFloat(Preference key)
	{
		return getPreference().getFloat(key.toString(), 0.0f);
	}
	
	public static void setBoolean(Preference key, boolean value)
	{
		getPreference().edit().putBoolean(key.toString(), value).commit();
	}
	
	public static void setBoolean(String key, boolean value)
	{
		getPreference().edit().putBoolean(key, value).commit();
	}
	
	public static void setString(Preference key, String value)
	{
		getPreference().edit().putString(key.toString(), value).commit();
	}
	
	public static void setInt(Preference key, int value)
	{
		getPreference().edit().putInt(key.toString(), value).commit();
	}
	
	public static void setLong(Preference key, long value)
	{
		getPreference().edit().putLong(key.toString(), value).commit();
	}
	
	public static void setFloat(Preference key, float value)
	{
		getPreference().edit().putFloat(key.toString(), value).commit();
	}
	
	public static void setDefaultValues()
	{

	}
	
	public static void reset()
	{
		// clear() removes every key in the file, so afterwards each getter returns its default.
		getPreference().edit().clear().commit();
	}
}
