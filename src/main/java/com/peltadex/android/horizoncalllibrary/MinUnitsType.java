package com.peltadex.android.horizoncalllibrary;

/**
 * Which minimum-units rate a data charge is priced at: the real-time (TCP) rate, or the rate of
 * the kind of message sent.
 */
public enum MinUnitsType
{
	Tcp,
	NotTcp,
	Sms,
	Text,
	Voice
}
