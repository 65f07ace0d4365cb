package com.peltadex.android.horizoncalllibrary.voicemail;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Vibrator;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.Speex;

import java.io.IOException;

/**
 * Records microphone audio, Speex-encodes it in chunks, and writes the result to the user outbox.
 */
public class VoicemailRecorder extends AbstractAsyncTask<String, String, Boolean> {
    private static final String logTag = VoicemailRecorder.class.getName();

    /**
     * 320 samples at 8000 Hz is 40 ms of audio per packet.
     */
    protected static final int packetSize = 320; //16bit PCM Mono Audio, packet size represented as number of samples
    protected static final int sampleRate = 8000;
    protected static final int format = AudioFormat.CHANNEL_IN_MONO;
    protected static final int encoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Upper bound, in bytes, on the encoded file; recording stops before a new chunk would exceed
     * it.
     */
    protected static final int maxFileSize = 65536;
    
    protected AudioRecord recorder;
    protected Speex speex;
    protected int duration;
    protected volatile boolean isRecording;
    protected long rowId;
    protected String fileName;

    public VoicemailRecorder(long rowId, String fileName) {
        this.rowId = rowId;
        this.fileName = fileName;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... devices) {
        // Calling execute while already recording clears the flag, which ends the encode loop of
        // the running task.
        if (isRecording) {
            isRecording = false;
            // stop it
            return false;
        } else {
            isRecording = true;
            // start recording until it is set to false.
            return RecordVoicemail();
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    }

    protected boolean GetAudioSource(int minBufferSize) {
        int tries = 0;

        // Tries audio sources 0 through 6 in turn and keeps the first that reports initialized.
        while (tries <= 6) {
            // Loop through for possible audio recording sources,
            // taking the first available.
            recorder = new AudioRecord(tries, sampleRate, format, encoding, minBufferSize);

            int state = recorder.getState();

            // Only an initialized AudioRecord is accepted; a failed one is released.
            if (state == AudioRecord.STATE_INITIALIZED) {
                return true;
            }

            Session.logMessage(logTag, "AudioRecord init failed with error: " + recorder.getState() + " for source: " + tries);
            recorder.release();
            tries = tries + 1;
        }

        return false;
    }

    protected boolean RecordVoicemail() {
        try {

            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, format, encoding);

            // Make sure the buffer holds at least one packet of 16-bit samples
            if (packetSize * 2 > bufferSize) {
                bufferSize = packetSize * 2;
            }

            speex = new Speex();

            if (!GetAudioSource(bufferSize)) {
                Session.logMessage(logTag, "Failed to find recording source.");
            } 
            
            // Called even when no source was found; a failure here is caught below and the method
            // returns false.
            recorder.startRecording();
            int relativeQuality = Session.GetRelativeQuality(Preferences.getInt(Preference.CallQuality));

            try {
                speex.Start(relativeQuality, Preferences.getInt(Preference.EchoTailLength), Preferences.getInt(Preference.EchoDelayBufferSize), false, false);
            } catch (UnsatisfiedLinkError ex) {
                Session.logMessage(logTag, "Unable to start Speex", ex);
                return false;
            }

            EncodeToFile(fileName);
            return true;
        } catch (Exception ex) {
            Session.logMessage(logTag, "Recording", ex);
            return false;
        } finally {
            // The recorder is stopped when still recording, and always released.
            if (recorder != null)
            {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
            }

            if (speex != null) {
                speex.Stop();
            }
            
            // Cleared last, so IsRunning stays true until cleanup finishes.
            isRecording = false;
        }
    }
    
    public void EncodeToFile(String fileName) throws IOException {
        try {
            long startTime = 0, endTime = 0;
            startTime = System.currentTimeMillis();

            int totalBytes = 0;

            // 3100 matches the player's chunkSize; chunks are closed once past 3000 bytes to leave
            // room for the final packet.
            int encodedChunkSize = 3100;
            int allowedChunkLength = 3000;

            // The following is the speex magic for encoding audio.
            int encodedSize = 0;
            byte[] recordedBuffer = new byte[packetSize]; //Filled by the recorder

            byte[] chunk = new byte[encodedChunkSize];
            speex.startChunk(chunk);

            byte[] fileBytes = new byte[maxFileSize];

            while (isRecording) {
                speex.finishChunk(chunk);
                
                // packetSize is 320, so each read fills the 320-byte buffer, i.e. 160 16-bit
                // samples.
                recorder.read(recordedBuffer, 0, packetSize);
                
                speex.getChunk(chunk);
                
                speex.encodeChunkPacket(recordedBuffer);

                // Check current size of this chunk;
                encodedSize = speex.chunkCharPtr();

                if (speex.chunkBitPtr() > 0) {
                    // A partly filled last byte still counts, so 2999 full bytes plus pending bits
                    // give 3000.
                    encodedSize = encodedSize + 1;
                }

                // Checking that adding this packet won't violate maximum size for this chunk.
                // We can't check this prior to encoding because the chunk will have progressed
                // too far to remove the data.
                if (encodedSize > allowedChunkLength) {
                    // Finish current chunk and save to the file buffer.
                    speex.finishChunk(chunk);
                    
                    System.arraycopy(chunk, 0, fileBytes, totalBytes, encodedSize);
                    
                    totalBytes =  totalBytes + encodedSize;
                    encodedSize = 0;

                    // Example: after 20 chunks of about 3001 bytes, totalBytes is 60020, and 60020
                    // + 3100 exceeds 65536, so recording stops with a vibration.
                    if ((totalBytes + encodedChunkSize) <= maxFileSize && isRecording) {
                        // start new chunk
                        chunk = new byte[encodedChunkSize];
                        speex.startChunk(chunk);
                    } else { // Need to stop.
                        if (Session.getContext() != null)
                        {
                            Vibrator v = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(1000);
                        }
                        break;
                    }
                }
            }
            
            endTime = System.currentTimeMillis();

            // Duration in seconds.
            long longDuration = (endTime - startTime)/1000;
            duration = Convert.LongToInt(longDuration);

            if (duration > 0) {
                String[] parts = fileName.split("\\.");
                if (parts != null && parts.length > 1) {
                    // Example: "vm.spx" recorded for 7 seconds becomes "vm_7.spx", the field the
                    // player and VoicemailEntry read as duration.
                    fileName = parts[0] + "_" + duration + "." + parts[1];
                }
            }

            // Flushes the partial last chunk; encodedSize is 0 right after a full chunk was saved.
            if (encodedSize != 0) {
                speex.finishChunk(chunk);
                System.arraycopy(chunk, 0, fileBytes, totalBytes, encodedSize);
                totalBytes =  totalBytes + encodedSize;
            }

            // Nothing is written when no encoded bytes were produced.
            if (totalBytes > 0) {
                FileSystem.CreateFile(FileSystem.GetUserVoicemailOutboxDir(), fileName);
                FileSystem.WriteBytesToExitingFile(FileSystem.GetUserVoicemailOutboxDir(), fileName, fileBytes, totalBytes);

                // A negative rowId means no message row to point at the new file.
                if (rowId >= 0) {
                    Session.UpdateMessageReference(rowId, fileName);
                }
            }

            // Stores the name with the duration so getFileName returns the file actually written.
            this.fileName = fileName;
        } catch (Exception ex) {
            Session.logMessage(logTag, "Exception recording voicemail.", ex);
            throw new IOException("Exception recording voicemail.", ex);
        }
    }

    public int getDuration() {
        return this.duration;
    }

    public String getFileName() {
        return this.fileName;
    }

    public boolean IsRunning() {
        return isRecording;
    }
    
    public void Stop() {
        isRecording = false;
    }
}
