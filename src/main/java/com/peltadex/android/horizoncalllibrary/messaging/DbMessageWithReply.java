/*
 * Pairs an int reply code with an IDbMessage; both are set once in the constructor, with no
 * setters.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

public class DbMessageWithReply {
    private int reply;
    private IDbMessage message;

    public DbMessageWithReply(int _reply, IDbMessage _IDbMessage) {
	reply = _reply;
	message = _IDbMessage;
    }

    public int GetReply() {
	return reply;
    }

    public IDbMessage GetMessage() {
	return message;
    }
}
