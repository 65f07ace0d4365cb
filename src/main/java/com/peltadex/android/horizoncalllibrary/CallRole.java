package com.peltadex.android.horizoncalllibrary;

/**
 * Which end of a call this phone is.
 */
public enum CallRole
{
	Caller,
	Callee
}
