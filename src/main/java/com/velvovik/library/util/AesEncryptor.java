/*
 * Encrypts text with AES in CBC mode and returns it as lowercase hex. The AES key is not the given
 * key string itself but the 32-character hex MD5 of it; md5 and toHex serve encrypt and can also
 * be used alone.
 */
package com.velvovik.library.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
	public static String encrypt(String text, String key, byte[] iv) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
		// The hex digest's 32 ASCII characters become 32 key bytes, so the cipher always runs with
		// a 256-bit key; iv must be 16 bytes.
		final byte[] bytes = md5(key.getBytes("UTF-8")).getBytes("UTF-8");
		SecretKeySpec keyspec = new SecretKeySpec(bytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(iv));
		byte[] input = text.getBytes("UTF-8");
		// With PKCS5 padding the output rounds up to a multiple of 16, e.g. 5 bytes of text give
		// 16 bytes and 32 hex characters.
		byte[] encrypted = new byte[cipher.getOutputSize(input.length)];
		int enc_len = cipher.update(input, 0, input.length, encrypted, 0);
		cipher.doFinal(encrypted, enc_len);
		return toHex(encrypted);
	}

	public static String toHex(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte i : buf) {
			// Masking with 0xFF reads the byte as 0 to 255, and values below 0x10 get a leading
			// zero so each byte yields two characters, e.g. 10 gives 0a and -1 gives ff.
			if ((i & 0x000000FF) < 0x10)
				sb.append("0");
			sb.append(Long.toString(i & 0x000000FF, 16));
		}
		return sb.toString();
	}

	public static String md5(byte[] source) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		String s = null;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(source);
			byte tmp[] = md.digest();
			char str[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte b = tmp[i];
				// b is sign-extended when shifted, but masking with 0xf keeps just its high
				// nibble.
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			s = new String(str);
		} catch (Exception e) {
			// On any failure the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		return s;
	}
}
