/*
 * Plays a Speex-encoded voicemail file on a background task and publishes percent progress.
 * doInBackground claims a class-wide playing flag under a lock and reads the duration from the
 * file name. PlayVoicemail then loads the whole file into memory, and PlaySpeexFile feeds it to a
 * SpeexPlayer slice by slice. Because isPlaying is static, Stop on any instance ends whatever
 * playback is running, while the per-instance isPaused flag is polled inside the decode loop.
 */
package com.peltadex.android.horizoncalllibrary.voicemail;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.SpeexPlayer;

import java.io.File;
import java.io.RandomAccessFile;

public class VoicemailPlayer extends AbstractAsyncTask<VoicemailStatus, Integer, Boolean> {
    private static final String logTag = VoicemailPlayer.class.getName();
    
    /**
     * Shared by all instances and cleared in both finally blocks, so a new playback can start once
     * one ends or fails.
     */
    protected static volatile boolean isPlaying;
    /**
     * Largest slice of file bytes handed to the player at once.
     */
    protected static final int chunkSize = 3100;
    /**
     * The inner decode loop leaves a slice once the player reports this many bytes consumed, even
     * if the slice is longer.
     */
    protected static final int maxSizeAllowedInBuffer = 3001;

    protected int rowId;
    protected int direction;
    protected boolean isNew;
    protected int status;
    protected String filepath;
    
    /**
     * Reset when decoding starts; pauses push it forward so that time spent paused is left out of
     * elapsed-time progress.
     */
    protected long startTime = System.currentTimeMillis(); 
    protected long updateInterval = 100;
    /**
     * Seconds taken from the file name; zero means unknown and switches progress to byte counting.
     */
    protected int duration;
    protected volatile boolean isPaused;    
    protected VoicemailStatus voicemailStatus;
    
    /**
     * Guards only the check-and-set of isPlaying, so two tasks cannot both claim playback.
     */
    private static Object Lock = new Object();
    
    public VoicemailPlayer(int rowId, int direction, boolean isNew, int status, String filepath) {
        this.rowId = rowId;
        this.direction = direction;
        this.isNew = isNew;
        this.status = status;
        this.filepath = filepath;
    }
    
    @Override
    protected Boolean doInBackground(VoicemailStatus... voicemails) {
        // Only allow one voicemail to play at a time. This will catch attempts to play two sound
        // files at the same time.
        synchronized (Lock) {
            // When another player already holds the flag, this task returns false without playing
            // anything.
            if (isPlaying) {
                return false;
            } else {
                isPlaying = true;
            }
        }

        // Must be set before playback, because the progress formula picks its mode from it.
        duration = CheckForDuration();

        return PlayVoicemail(filepath);
    }
    
    /**
     * Strips the .spx extension and both voicemail directory prefixes, then splits the rest on
     * underscores and reads the fourth field as seconds; for example, "a_b_c_12.spx" gives 12, and
     * fewer than four fields or a non-numeric field gives 0.
     */
    protected int CheckForDuration() {
        String fileParts = filepath.replace(".spx", "");
        fileParts = fileParts.replace(FileSystem.GetUserVoicemailInboxDir(), "");
        fileParts = fileParts.replace(FileSystem.GetUserVoicemailOutboxDir(), "");
        String[] data = fileParts.split("_");
        
        if (data != null && data.length > 3) {
            // A non-numeric field is treated as an unknown duration.
            try {
                return Integer.parseInt(data[3]);
            } catch (NumberFormatException ex) {
                return 0;
            }
        } else {
            return 0;
        }
    }
    
    protected boolean PlayVoicemail(String FileName) {
        try {
            File file = new File(FileName);
            RandomAccessFile f = new RandomAccessFile(file, "r");
            // The whole file is read into a single array, with its long length cast to int.
            int fileSize = (int) file.length();
            byte[] bytes = new byte[fileSize];
            f.readFully(bytes);
            f.close();

            return PlaySpeexFile(bytes);
        } catch (Exception ex) {
            Session.logMessage(logTag, "PlayVoicemail Exception", ex);
            return false;
        } finally {
            isPlaying = false;
        }
    }
    
    protected boolean PlaySpeexFile(byte[] fileBytes) {
        SpeexPlayer player = null;

        try {
            try {
                // A missing native Speex library raises UnsatisfiedLinkError, an Error rather than
                // an Exception, so it needs its own catch here.
                player = new SpeexPlayer();
            } catch (UnsatisfiedLinkError ex) {
                Session.logMessage(logTag, "Unable to load Speex", ex);
                return false;
            }
            
            int totalFileBytes = fileBytes.length;
            int totalSamples = 0;
            int packetSizeInSamples = 320;
            byte[] decodedPacket = new byte[packetSizeInSamples];
            
            int numberOfBytes = 0;
            int decoding = 0;
            byte[] chunk = new byte[chunkSize];
            startTime = System.currentTimeMillis();
            long lastUpdate = startTime;
            long pausedSince = 0;
            int newPercentComplete = 0;

            // Ends when Stop clears the shared flag or when the offset reaches the end of the
            // file; an empty file skips the loop and still returns true.
            while (isPlaying && decoding < totalFileBytes) {
                // Slices are at most 3100 bytes; for a 5000-byte file, the first slice is 3100
                // bytes, and later slices take what remains from the advanced offset.
                if (totalFileBytes - decoding > chunkSize) {
                    numberOfBytes = chunkSize;
                } else {
                    numberOfBytes = totalFileBytes - decoding;
                }

                // Copies only the number of bytes specified to the new array. 
                System.arraycopy(fileBytes, decoding, chunk, 0, numberOfBytes);
                player.InitBuffer(chunk, numberOfBytes);
                player.ReleaseDecodeBuffer(chunk);
                int bytesInChunkPlayed = 0;

                while (bytesInChunkPlayed < numberOfBytes && bytesInChunkPlayed < maxSizeAllowedInBuffer && isPlaying) {
                    if (isPaused) {
                        // Records only the first moment of a pause, and the loop keeps spinning
                        // until the task is unpaused or stopped.
                        if (pausedSince == 0) {
                            pausedSince = System.currentTimeMillis();
                        }
                        player.Pause();
                    } else {
                        if (pausedSince != 0) {
                            // Shifts startTime by the pause length; for example, pausing at 5000
                            // ms and resuming at 8000 ms moves startTime 3000 ms later.
                            startTime += System.currentTimeMillis() - pausedSince;
                            pausedSince = 0;
                        }
                        player.Unpause();
                        
                        int rc = player.Decode(decodedPacket);

                        // A negative decoder result is treated as end of stream, which forces 100
                        // percent and pushes the offset to the end so that both loops exit.
                        if (rc < 0) {
                            newPercentComplete = 100;
                            totalSamples = totalFileBytes;
                            decoding = totalFileBytes;
                            break;
                        }

                        bytesInChunkPlayed = player.BytesInChunkPlayed();

                        // Play the decoded bytes.
                        player.Play(decodedPacket);

                        if (System.currentTimeMillis() >= (lastUpdate + updateInterval)) {
                            // Throttled to one update every updateInterval ms.
                            if (duration == 0) {
                                // Progress from the bytes played so far.
                                newPercentComplete = ((totalSamples + bytesInChunkPlayed) * 100) / totalFileBytes;
                            } else {
                                // Progress from the elapsed time against the duration in seconds.
                                long durationThusFar = System.currentTimeMillis() - startTime;
                                // With a duration of 10 s and 4000 ms elapsed, the result is
                                // 100*4000/10000 = 40; the value can exceed 100 if playback
                                // outlasts the named duration.
                                long percentage = 100 * durationThusFar / (duration * 1000);

                                newPercentComplete = Convert.LongToInt(percentage);
                            }

                            publishProgress(newPercentComplete);

                            lastUpdate = System.currentTimeMillis();
                        }
                    }
                }

                totalSamples = totalSamples + bytesInChunkPlayed;
                // Advances by what the decoder consumed rather than by the slice length, so if
                // 3001 bytes of a 3100-byte slice were consumed, the next slice begins at offset
                // 3001.
                decoding = decoding + bytesInChunkPlayed;
            }

            // Sends the last computed value once more after the loop ends.
            publishProgress(newPercentComplete);

            return true;
        } catch (Exception ex) {
            Session.logMessage(logTag, "Speex Playback", ex);
            return false;
        } finally {
            isPlaying = false;

            // An error raised by Stop is logged, and the method then returns false whatever the
            // playback result was.
            if (player != null) {
                try {
                    player.Stop();
                } catch (UnsatisfiedLinkError ex) {
                    Session.logMessage(logTag, "Speex stopped failed", ex);
                    return false;
                }
            }
        }
    }
    
    /**
     * Reads the static flag, so it is true while any instance is playing.
     */
    public boolean IsRunning() {
        return isPlaying;
    }
    
    public void Pause() {
        isPaused = true;
    }
    
    public void UnPause() {
        isPaused = false;
    }
    
    public void Stop() {
        // Clears the shared flag, which ends the decode loop at its next check.
        isPlaying = false;
    }
}
