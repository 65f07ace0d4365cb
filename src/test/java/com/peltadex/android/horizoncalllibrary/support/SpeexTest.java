package com.peltadex.android.horizoncalllibrary.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native speex library as a call uses it (IpPhone_v2.JNI): one 20 ms frame per appJNI, 5 frames a packet.
 * Robolectric runs it so that it shares the app's class loader with the other tests that load the library.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeexTest
{
	/** Frames of a voiced sound (a 150 Hz voice with harmonics, its loudness rising and falling), 8 kHz 16-bit PCM. */
	public static byte[] VoiceClip(int frames)
	{
		byte[] clip = new byte[frames * Speex.packetSize];
		for (int i = 0; i < clip.length / 2; i++)
		{
			double t = i / 8000.0;
			double v = (0.6 + 0.4 * Math.sin(2 * Math.PI * 3 * t)) * (5000 * Math.sin(2 * Math.PI * 150 * t)
					+ 2500 * Math.sin(2 * Math.PI * 450 * t) + 1200 * Math.sin(2 * Math.PI * 750 * t));
			clip[2 * i] = (byte) (int) v;
			clip[2 * i + 1] = (byte) ((int) v >> 8);
		}
		return clip;
	}
	
	static double Rms(byte[] pcm, int from, int to)
	{
		double sum = 0;
		for (int i = from; i < to; i += 2)
		{
			short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += s * (double) s;
		}
		return Math.sqrt(sum / ((to - from) / 2));
	}
	
	/** Runs one packet's 5 frames through appJNI the way IpPhone_v2.JNI does; returns what the last call returned. */
	static int Packet(Speex speex, byte[] mic, int micOffset, byte[] received, byte[] encoded, byte[] decoded, byte[] cleaned, boolean echoCancel)
	{
		int bytes = 0;
		for (int frame = 0; frame < 5; frame++)
			bytes = speex.appJNI(Arrays.copyOfRange(mic, micOffset + frame * 320, micOffset + frame * 320 + 320), received,
					encoded, decoded, frame, frame, cleaned, echoCancel, received == null, false);
		return bytes;
	}
	
	@Test
	public void callAudioComesBackAsSoundOfTheSameLength()
	{
		Speex caller = new Speex(), callee = new Speex();
		caller.Start(8, 800, 29, false, true);
		callee.Start(8, 800, 29, false, true);
		// 1 s of voice, then 0.5 s of silence
		byte[] clip = Arrays.copyOf(VoiceClip(50), 75 * 320);
		byte[] heard = new byte[clip.length];
		byte[] encoded = new byte[229], decoded = new byte[1600], cleaned = new byte[320];
		int bytes = 0;
		for (int offset = 0; offset < clip.length; offset += 1600)
		{
			bytes = Packet(caller, clip, offset, null, encoded, new byte[1600], cleaned, true);
			// speech fills a datagram under the 229 bytes of a meta packet
			if (offset < 50 * 320)
				assertTrue(bytes >= 9 && bytes < 229);
			Packet(callee, new byte[1600], 0, Arrays.copyOf(encoded, bytes), new byte[229], decoded, cleaned, true);
			System.arraycopy(decoded, 0, heard, offset, 1600);
		}
		// settled silence is a DTX packet of under 9 bytes (IpPhone_v2.SendPacket)
		assertTrue(bytes < 9);
		double voice = Rms(clip, 0, 50 * 320), heardVoice = Rms(heard, 0, 50 * 320);
		assertTrue(heardVoice > voice / 3 && heardVoice < voice * 2);
		assertTrue(Rms(heard, 60 * 320, heard.length) < voice / 100);
		assertEquals(0, caller.destroy() + callee.destroy());
	}
	
	@Test
	public void echoOfThePlayedSoundIsCancelled()
	{
		// The loudspeaker's sound reaches the microphone at half volume, as many frames later as the echo delay.
		int delay = 24;
		Speex far = new Speex(), near = new Speex();
		far.Start(8, 800, 0, false, true);
		near.Start(8, 800, delay, false, true);
		// the far end's sound does not repeat itself (a voice would, to the canceller): random noise, rising and falling
		byte[] voice = new byte[500 * 320];
		Random random = new Random(1);
		for (int i = 0; i < voice.length; i += 2)
		{
			int s = (int) (random.nextGaussian() * 3000 * (0.6 + 0.4 * Math.sin(i * Math.PI / 8000)));
			voice[i] = (byte) s;
			voice[i + 1] = (byte) (s >> 8);
		}
		byte[] played = new byte[voice.length], mic = new byte[voice.length];
		byte[] sent = new byte[229], received = null, cleaned = new byte[320], decoded = new byte[1600];
		double echo = 0, left = 0;
		for (int frame = 0; frame < 500; frame++)
		{
			int slot = frame % 5;
			if (slot == 0)
				received = Arrays.copyOf(sent, Packet(far, voice, frame * 320, null, sent, new byte[1600], cleaned, false));
			for (int i = 0; frame >= delay && i < 320; i += 2)
			{
				short s = (short) (((played[(frame - delay) * 320 + i] & 0xff) | (played[(frame - delay) * 320 + i + 1] << 8)) / 2);
				mic[frame * 320 + i] = (byte) s;
				mic[frame * 320 + i + 1] = (byte) (s >> 8);
			}
			near.appJNI(Arrays.copyOfRange(mic, frame * 320, frame * 320 + 320), received, new byte[229], decoded, slot, slot, cleaned, true, false, false);
			System.arraycopy(decoded, slot * 320, played, frame * 320, 320);
			if (frame >= 400)
			{
				echo += Rms(mic, frame * 320, frame * 320 + 320);
				left += Rms(cleaned, 0, 320);
			}
		}
		// after 8 s the canceller has learnt the echo: less than a tenth of it is left
		assertTrue(left < echo / 10);
		far.Stop();
		near.Stop();
	}
}
