package com.peltadex.android.horizoncalllibrary;

/**
 * Where a refresh of the messages list comes from.
 */
public enum MessageUpdateContext
{
	Updating_From_Conversation_List,
	Updating_From_Within_Conversation
}
