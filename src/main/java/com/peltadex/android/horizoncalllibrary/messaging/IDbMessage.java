/*
 * Read contract for a stored message, with a settable Future for placeholders whose content
 * arrives later.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

import java.util.concurrent.Future;

public interface IDbMessage {
    /**
     * Interface fields are implicitly public, static and final, so this is a shared constant.
     */
    public String NoReply = "009991";

    public String getNumber();

    public int getDirection();

    public String getMessage();

    public byte getType();

    public String getDate();

    public String getDate2();

    public int getStatus();

    public boolean isNew();

    public String getReference();

    public String getReference2();

    public String getFormattedMessage();

    public long getHeaderId();

    public long getMessageId();

    /**
     * Returns null for messages that were never given a Future.
     */
    public Future<IDbMessage> getFutureMessageResult();

    public void setFutureMessageResult(
	    Future<IDbMessage> lenghtyDownloadedMessage);

    public boolean isCarbonCopy();

}
