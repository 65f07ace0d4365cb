package com.peltadex.android.horizoncalllibrary;

/**
 * Which data coefficient a charge uses: the user's default one, or the real-time one the node
 * sends in its generic data.
 */
public enum DataCoefType
{
	Default,
	RealTime
}
