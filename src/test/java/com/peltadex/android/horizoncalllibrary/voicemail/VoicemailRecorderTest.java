/*
 * Records a scripted microphone clip through VoicemailRecorder and plays the file back through
 * VoicemailPlayer, comparing what the audio track received with the same clip passed directly
 * through two Speex instances. Robolectric's shadow audio record feeds the clip and its shadow
 * audio track collects the played bytes. A second test checks that a player given a file name with
 * no duration field is not left running.
 */
package com.peltadex.android.horizoncalllibrary.voicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.Speex;
import com.peltadex.android.horizoncalllibrary.support.SpeexTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoicemailRecorderTest
{
	@Test
	public void recordedVoiceMessagePlaysBackWhole() throws Exception
	{
		// Quality 8 makes 4 s of voice three chunks of the file (one closes past 3000 bytes).
		Preferences.setInt(Preference.CallQuality, 0);
		// The reference codecs below are started with the same 8.
		Preferences.setInt(Preference.CallQuality1, 8);
		final int frames = 200;
		final byte[] voice = SpeexTest.VoiceClip(frames);
		final VoicemailRecorder recorder = new VoicemailRecorder(-1, "vm.spx");
		// The microphone gives the clip, and the user stops the recording on its last frame.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			// Bytes handed out so far, kept across the shadow's calls.
			int read = 0;
			
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
			{
				System.arraycopy(voice, read, audioData, offsetInBytes, sizeInBytes);
				read += sizeInBytes;
				// Stop is called inside the read that delivers the last byte, so the recording
				// ends exactly at the clip's end.
				if (read == voice.length)
					recorder.Stop();
				return sizeInBytes;
			}
		});
		// Called directly, so the file is written when it returns.
		assertTrue(recorder.doInBackground());
		File file = new File(FileSystem.GetUserVoicemailOutboxDir() + recorder.getFileName());
		// Over 6000 bytes and under a quarter of the raw clip: encoded data from more than one
		// chunk, not raw audio.
		assertTrue(file.length() > 6000 && file.length() < voice.length / 4);
		
		final ByteArrayOutputStream heard = new ByteArrayOutputStream();
		// Every write to any AudioTrack is appended, so heard holds the playback in order.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener()
		{
			@Override
			public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format)
			{
				heard.write(audioData, 0, audioData.length);
			}
		});
		VoicemailPlayer player = new VoicemailPlayer(1, 0, false, 0, file.getPath());
		assertTrue(player.doInBackground());
		// Every frame comes back across the chunks, as the codec gives it without a file.
		Speex sender = new Speex(), receiver = new Speex();
		// A separate encoder and decoder with the same settings give the reference decode without
		// a file.
		sender.Start(8, 800, 24, false, false);
		receiver.Start(8, 800, 24, false, false);
		// Each pass handles one 1600-byte group of five 320-byte frames; packet takes up to 229
		// encoded bytes.
		byte[] expected = new byte[voice.length], packet = new byte[229], decoded = new byte[1600];
		for (int offset = 0; offset < voice.length; offset += 1600)
		{
			int bytes = 0;
			// The last call's return is the packet length for the whole group.
			for (int frame = 0; frame < 5; frame++)
				bytes = sender.appJNI(Arrays.copyOfRange(voice, offset + frame * 320, offset + frame * 320 + 320), null, packet, decoded, frame, 0, new byte[320], false, true, false);
			// The decoder takes the same packet for each frame index and fills decoded.
			for (int frame = 0; frame < 5; frame++)
				receiver.appJNI(new byte[320], Arrays.copyOf(packet, bytes), new byte[229], decoded, frame, frame, new byte[320], false, false, false);
			System.arraycopy(decoded, 0, expected, offset, 1600);
		}
		sender.Stop();
		receiver.Stop();
		// Byte-for-byte equal: the playback holds every frame and nothing more.
		assertArrayEquals(expected, heard.toByteArray());
	}

	@Test
	public void toneWithoutDurationInItsNameLeavesPlaybackFree() throws Exception
	{
		// A ring-back tone the user picked: its name has underscores, but no duration field.
		VoicemailPlayer player = new VoicemailPlayer(-1, 1, false, 0, "/sdcard/Music/my_ring_back_tone.spx");
		// The return value is ignored; only the running state afterwards is checked.
		player.doInBackground();
		assertFalse(player.IsRunning());
	}
}
