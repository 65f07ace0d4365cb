package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds time-based numeric message tokens. SimpleDateFormat is not thread-safe, so all use goes
 * through the lock.
 */
@SuppressLint("SimpleDateFormat")
public class DataMessageId {

	/**
	 * Tokens are the timestamp from a two-digit year down to milliseconds, followed by four
	 * literal zeros left free for a counter.
	 */
	public static long createToken() {
		synchronized (lockObject) {
			Date now = new Date();
			tokenCache = Long.parseLong(dateFormat.format(now));
			if(tokenCache == previousTokenCache) {//date is same as previous, increment counter and add it.
				if(counter < Byte.MAX_VALUE) {
					// Tokens made in the same millisecond get counter*10 added, so the third token
					// adds 20.
					tokenCache += counter * 10;
					++counter;
				} else {
					//counter at its limit, reset it and sleep for 1 millisecond to catch up
					//then reset again and set cache.
					try {
						// Once the counter is used up, waits a millisecond so that the next
						// timestamp differs.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					now = new Date();
					tokenCache = Long.parseLong(dateFormat.format(now));
					counter = 1;
					previousTokenCache = tokenCache;
				}
			} else	{//date is different reset counter and set cache.
				counter = 1;
				previousTokenCache = tokenCache;
			}

			return tokenCache;
		}
	}

	private static final Object lockObject = new Object();
	private static final DateFormat dateFormat =
			new SimpleDateFormat("yyMMddHHmmssSSS0000");
	private static long tokenCache = 0l;
	private static long previousTokenCache = 0l;
	private static byte counter = 0;
}
