/*
 * Adds a file path and a type byte to the uploader base, taken either from explicit arguments or
 * from a stored message.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;

public abstract class AbstractFileUploader<Params, Progress, Result> 
	extends AbstractUploader<Params, Progress, Integer> {
	protected String filePath;
	protected byte type;

	public AbstractFileUploader(Activity activity,
			long rowId, String destinationExt,
			String message,byte type,String filePath,String from,long messageId) {
		
			super(activity,rowId,destinationExt,
					message,from,messageId);
			this.type = type;
			this.filePath = filePath;
	}
	
	/**
	 * Maps the message's number to the destination, its reference2 to the sender, and its
	 * reference to the file path.
	 */
	public AbstractFileUploader(Activity activity,long rowId,IDbMessage message,long messageId) {
		super(activity,rowId,message.getNumber(),message.getMessage(),message.getReference2(),messageId);
		this.type = message.getType();
		this.filePath = message.getReference();
	}
	
	public void setType(byte type) {
		this.type = type;
	}
}
