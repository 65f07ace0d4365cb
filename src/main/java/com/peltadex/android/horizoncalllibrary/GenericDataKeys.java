package com.peltadex.android.horizoncalllibrary;

/**
 * The keys of the JSON generic data the node sends. Each key is the constant's own name.
 */
public enum GenericDataKeys
{
	charging,
	creditBalance,
	minUnitsRealTime,
	dataCoefRealTime,
	mtcCoefs,
	c0,
	c1,
	c2,
	dnis,
	messageReceivedDate,
	typingSignal,
	callerAppPermissions;
	
	public String getName() { return name(); }
}
