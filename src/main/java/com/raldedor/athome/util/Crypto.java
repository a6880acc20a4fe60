/*
 * Encrypts and decrypts text with AES in CBC mode under a key taken from the seed's SHA-256
 * digest; both directions go through cipher, so the same seed always gives the same key, and
 * encrypt's output is exactly the form decrypt reads.
 */
package com.raldedor.athome.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key derived from the seed (SHA-256). The random IV is stored in front of the cipher
 * text, and the whole is Base64 text.
 */
public class Crypto {

	public static String encrypt(String seed, String clear) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(seed, Cipher.ENCRYPT_MODE, iv).doFinal(clear.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		// The first 16 decoded bytes are the IV and the rest the cipher text, so the input must be
		// encrypt's output under the same seed.
		Cipher c = cipher(seed, Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(in, 16));
		return new String(c.doFinal(in, 16, in.length - 16), "UTF-8");
	}

	private static Cipher cipher(String seed, int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Only the first 16 of the 32 digest bytes are used, giving an AES-128 key.
		c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
