package com.peltadex.android.horizoncalllibrary.support;

/**
 * What MessagesActivity does on its first resume after being opened: the action that the screen
 * which opened it asked for (take a picture, record a voicemail, show the SMS box…).
 */
public enum StartType {
	NONE,
	MESSAGE,
	VOICEMAIL,
	SMS,
	SMS_INVITE,
	SHARED_MESSAGE,
	SHARED_FILE,
	TAKE_PICTURE,
	TAKE_VIDEO,
	SELECT_PICTURE,
	SELECT_VIDEO,
	GET_LOCATION,
	SELECT_FILE
}
