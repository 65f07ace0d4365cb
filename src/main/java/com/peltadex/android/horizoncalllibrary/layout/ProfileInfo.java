/*
 * Lists two profile items, FriendlyName and ProfilePicture.
 */
package com.peltadex.android.horizoncalllibrary.layout;

public enum ProfileInfo
{
	FriendlyName,
	ProfilePicture
	
}
