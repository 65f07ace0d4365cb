/*
 * Plays speex-decoded audio through an AudioTrack on the voice-call stream. The constructor starts
 * its own Speex instance with the saved call-quality and echo preferences, then opens a streaming
 * 8 kHz mono 16-bit track and starts it if it initialised. InitBuffer, Decode, BytesInChunkPlayed
 * and ReleaseDecodeBuffer pass straight to the native decode calls, and Play writes PCM to the
 * track. Stop releases the track and then the codec and nulls both, after which only Stop may be
 * called again.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;

public class SpeexPlayer {
	static private final String logTag = "SpeexPlayer";
	
	static protected final int sampleRate = 8000;
	static protected final int format = AudioFormat.CHANNEL_OUT_MONO;
	static protected final int encoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * 640 bytes of 16-bit mono audio is 320 samples, or 40 ms at 8000 Hz.
	 */
	static protected final int minBufferSize = 640;
	static protected final int packetSize = 320;
	
	public SpeexPlayer() throws UnsatisfiedLinkError {
		speex.Start(Preferences.getInt(Preference.CallQuality), Preferences.getInt(Preference.EchoTailLength), Preferences.getInt(Preference.EchoDelayBufferSize), false, false);
		
		int minimumBufferSize = AudioTrack.getMinBufferSize(sampleRate, format, encoding);
		// The track buffer is at least 640 bytes even when the platform minimum is smaller.
		int bufferSizeInBytes = Math.max(minBufferSize, minimumBufferSize);
		int mode = AudioTrack.MODE_STREAM;
		
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
								sampleRate, 
								format,
								encoding,
								bufferSizeInBytes,
								mode);
		int state = track.getState();
		// Only an initialised track is started; otherwise the state is logged and the track is
		// left unplayed.
		if (state == AudioTrack.STATE_INITIALIZED || state == AudioTrack.STATE_NO_STATIC_DATA)
		{
			track.play();
		}else{
			//failed to initialise
			Session.logMessage(logTag,"AudioRecord failed with error: " + track.getState());
		}
	}
	/**
	 * Field initialisers run before the constructor body, so speex already exists when the
	 * constructor calls Start.
	 */
	protected Speex speex = new Speex();
	protected AudioTrack track = null;

	public void InitBuffer(byte[] currentChunk, int bytesInChunk){
		speex.setDecodeBuffer(currentChunk, bytesInChunk);
	}
	
	public int Decode(byte[] decodedBuffer){
		return speex.decodeChunk(decodedBuffer);
	}
	

	/**
	 * Counts a partly read byte as played: a byte pointer of 5 with a bit pointer of 3 gives 6.
	 */
	public int BytesInChunkPlayed(){
		int charPtr = speex.chunkCharPtr();
		int bitPtr = speex.chunkBitPtr();
		if (bitPtr > 0) {
			charPtr++; // include the partial byte due to bit offset
		}
		return charPtr;
	}
	
	public void Play(byte[] packetData){
		track.write(packetData, 0, packetData.length);
	}

	public void Pause(){
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
			track.pause();
		}
	}
	
	public void Unpause(){
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED){
			track.play();
		}
	}
	
	public void Stop() {
		if (track != null) {
			// This compares getPlayState against a play-state constant.
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				track.stop();

			// This runs inside the null check, so a second Stop does nothing here.
			track.release();
			track = null;
		}
		// An UnsatisfiedLinkError from the native destroy is logged, and speex is still nulled.
		if (speex != null) {
			try {
				speex.Stop();
			} catch (UnsatisfiedLinkError ex) {
				Session.logMessage(logTag, "Speex stopped failed", ex);
			}
			speex = null;
		}
	}
	
	public void ReleaseDecodeBuffer(byte[] decodedBuffer){
		speex.releaseDecodeBuffer(decodedBuffer);
	}
}
