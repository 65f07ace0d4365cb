/*
 * Receives page HTML from a WebView through a JavaScript interface and logs it twice: first raw,
 * then with the fixed wrapper tags removed.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.webkit.JavascriptInterface;

import com.peltadex.android.horizoncalllibrary.Session;

class LeanLoadListener {

	protected static final String Head = "<html><head></head><body>";
	protected static final String Tail = "</body></html>";

	protected static final String PreStart = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
	protected static final String PreEnd = "</pre>";

	private static final String logTag = LeanLoadListener.class.getName();

	public LeanLoadListener() {
	}

	/**
	 * When an instance is added to a WebView, page scripts can call this method.
	 */
	@JavascriptInterface
	public void processHTML(String html) {
		Session.logMessage(logTag, "HTML Response From Server: " + html);

		// strip the page wrapper, leaving only the response text
		String responseStr = html.replace(Head, "").replace(PreStart, "").replace(PreEnd, "").replace(Tail, "");

		Session.logMessage(logTag, responseStr);
	}
}
