/*
 * Java binding to a native speex library loaded once at class initialisation; a failed load is
 * only logged, so the native methods then throw UnsatisfiedLinkError when called. Start marks the
 * codec started and calls init, and Stop calls destroy at most once per Start. The other native
 * methods work on caller-supplied byte buffers for encoding, decoding and preprocessing.
 */
package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncalllibrary.Session;

public class Speex {

    static
    {
    	try {
    		System.loadLibrary("speex");
    	} catch (UnsatisfiedLinkError ex){
    		Session.logMessage("Speex","Failed to load speex library!",ex);
    	}
    }

    public static final int packetSize = 320;
	public boolean started = false;
	
	public void Start(int speexQuality, int echoTailLength,
			int echoDelayBufferSize, boolean hasLowLatencyAudio,
			boolean activeProcessing) throws UnsatisfiedLinkError {
		// Set before init runs, so if init throws, started stays true and a later Stop still calls
		// destroy.
		started = true;
		init(speexQuality, echoTailLength, echoDelayBufferSize,
				hasLowLatencyAudio, activeProcessing);
	}
	
	public void Stop() throws UnsatisfiedLinkError {
		// The flag makes repeated Stop calls reach destroy only once.
		if (started) {
			started = false;
			destroy();
		}
	}
	public native float setQuality(int speexQuality);

	
	public native int init(int speexQuality, 
			  				int echoTailLength,
			  				int echoDelayBufferSize,
			  				boolean hasLowLatencyAudio,
			  				boolean activeProcessing);

	public native int destroy();
	
	public native void preprocess_estimate_update(byte[] recordResult);
	
	public native void startChunk(byte[] chunkBuffer);
	
	public native int setDecodeBuffer(byte[] decodedBuffer, int bytesInChunkRemaining);

	public native void encodeChunkPacket(byte[] packetBuffer);

	public native void finishChunk(byte[] chunkBuffer);
	
	public native void releaseDecodeBuffer(byte[] decodedBuffer);
	
	public native int chunkCharPtr();

	public native int chunkBitPtr();
	
	public native int bitsRemaining();
	
	public native void getChunk(byte[] chunkBuffer);
	
	public native int decodeChunk(byte[] decodedBuffer);
	
	public native int preprocess(byte[] inputDataBuffer);
	
	public native int appJNI(byte[] inputBuffer, 
 		    byte[] inputSpeakerBuffer, 
 		    byte[] outputBuffer, 
 		    byte[] speexBuffer, 
 		    int inputBufferByteLength,
 		    int speakerByteLength, 
 		    byte[] framesInChunk, 
 		    boolean preprocess_on, 
 		    boolean EchoSuppressBuffer,
 		    boolean dtxOn);
	
	public native int getSilencePacket(byte[] inputBuffer, byte[] silence);
}
