package com.peltadex.android.horizoncalllibrary.protocol_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class DataMessageObfuscatorTest {

	/** Every payload the node sends back is de-obfuscated with the shift the sender applied: each byte value, at every position of a long message. */
	@Test
	public void payloadComesBackAfterObfuscation() {
		byte[] payload = new byte[256 * 3];
		for (int i = 0; i < payload.length; i++) {
			payload[i] = (byte) i;
		}
		byte[] original = payload.clone();
		DataMessageObfuscator obfuscator = new DataMessageObfuscator();

		byte[] sent = obfuscator.obfuscateByteArray(payload);
		assertFalse(Arrays.equals(original, sent.clone()));
		assertArrayEquals(original, obfuscator.deObfuscateByteArray(sent));
	}
}
