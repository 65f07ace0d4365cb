package com.peltadex.android.horizoncalllibrary.dialogs;

/**
 * Steps of the record-greeting dialogs: before recording, recording, then confirming the take.
 */
public enum RecordGreetingState {
	PreRecord,
	Recording,
	Confirming
}
