/*
 * AES decryption helpers: raw key bytes are wrapped as an AES SecretKeySpec, and a Cipher of the
 * given transformation decrypts the whole input in one doFinal call; decryptEcb fixes the
 * transformation to ECB with PKCS5 padding.
 */
package com.velvovik.library.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
	private static Key toKey(byte[] key) {
		return new SecretKeySpec(key, "AES");
	}

	public static byte[] decryptEcb(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return decrypt(data, key, "AES/ECB/PKCS5Padding");
	}

	public static byte[] decrypt(byte[] data, byte[] key, String transformation) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return decryptWithKey(data, toKey(key), transformation);
	}

	public static byte[] decryptWithKey(byte[] data, Key key, String transformation) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		Cipher cipher = Cipher.getInstance(transformation);
		// init gets no parameters, so only transformations that need no IV can decrypt here; a key
		// that is not 16, 24 or 32 bytes long fails with InvalidKeyException.
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
