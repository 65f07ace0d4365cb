// Stand-in of the Play licensing library's AESObfuscator (not served here): AES over javax.crypto, keyed by the salt, the package and the device id.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

	private static final String UTF8 = "UTF-8";
	private static final String Separator = "\n";

	private final SecretKeySpec secretKey;
	private final IvParameterSpec iv;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			byte[] hash = digest.digest((applicationId + deviceId).getBytes(UTF8));
			secretKey = new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES");
			iv = new IvParameterSpec(Arrays.copyOfRange(MessageDigest.getInstance("SHA-256").digest(salt), 0, 16));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String obfuscate(String original, String key) {
		if (original == null) {
			return null;
		}
		try {
			byte[] plain = (key + Separator + original).getBytes(UTF8);
			return Base64.encodeToString(GetCipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
		if (obfuscated == null) {
			return null;
		}
		try {
			String plain = new String(GetCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), UTF8);
			// A value stored under another key, or by another salt, package or device, is refused.
			if (!plain.startsWith(key + Separator)) {
				// The library signals this with its own ValidationException instead.
				throw new GeneralSecurityException("Value was not stored under " + key);
			}
			return plain.substring(key.length() + Separator.length());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(e);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private Cipher GetCipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, secretKey, iv);
		return cipher;
	}
}
