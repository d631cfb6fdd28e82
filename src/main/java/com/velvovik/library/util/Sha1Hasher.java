/*
 * The string is packed four characters per big-endian 32-bit word and padded with a 1 bit and the
 * bit length. It is then run through 80 rounds for each 16-word block, and the five resulting
 * words are written as 40 hex digits.
 */
package com.velvovik.library.util;

/**
 * SHA-1 over the low byte of each character of a string, returned as lowercase hex.
 */
public class Sha1Hasher {

	public static String hash(String plaintext) {
		if (plaintext == null) {
			plaintext = "";
		}
		// Null counts as the empty string; the length passed on is in bits.
		return toHex(computeSha1(toWords(plaintext), plaintext.length() * 8));
	}

	private static String toHex(int[] input) {
		String output = "";
		for (int i = 0; i < (input.length * 4); i++) {
			int tmp = 0;
			tmp = input[(i >> 2)];
			output += new Character(("0123456789abcdef").charAt(((tmp >> ((3 - (i % 4)) * 8 + 4)) & 0xF)))
					.toString();
			output += new Character(("0123456789abcdef").charAt((((input[(i >> 2)]) >> ((3 - (i % 4)) * 8)) & 0xF)))
					.toString();
		}
		return output;
	}

	private static int[] computeSha1(int[] words, int messageLength) {
		int[] w = new int[80];
		words = padWords(words, messageLength >> 5);
		// Sets the bit right after the message; e.g. for ab, which is 16 bits, word 0 becomes
		// 0x61628000.
		words[messageLength >> 5] |= 0x80 << (24 - (messageLength % 32));
		words = padWords(words, ((((messageLength + 64) >> 9) << 4) + 15));
		// The bit length goes in word 15 of the last block; for ab that is ((16 + 64) >> 9 << 4) +
		// 15 = 15, so there is one block.
		words[(((messageLength + 64) >> 9) << 4) + 15] = messageLength;

		int a = 1732584193;
		int b = -271733879;
		int c = -1732584194;
		int d = 271733878;
		int e = -1009589776;
		// padWords leaves the array length a multiple of 16, so each pass reads a full block.
		for (int blockStart = 0; blockStart < words.length; blockStart += 16) {
			int olda = a;
			int oldb = b;
			int oldc = c;
			int oldd = d;
			int olde = e;
			for (int round = 0; round < 80; round++) {
				if (round < 16) {
					// Words 16 to 79 of the schedule are built from earlier ones with a one-bit
					// rotation.
					w[round] = words[(blockStart + round)];
				} else {
					w[round] = rotateLeft(w[(round - 3)] ^ w[(round - 8)] ^ w[(round - 14)] ^ w[(round - 16)], 1);
				}
				int roundValue = addUnsigned(addUnsigned(rotateLeft(a, 5), roundFunction(round, b, c, d)),
						addUnsigned(addUnsigned(e, w[round]), roundConstant(round)));
				e = d;
				d = c;
				c = rotateLeft(b, 30);
				b = a;
				a = roundValue;
			}
			a = addUnsigned(a, olda);
			b = addUnsigned(b, oldb);
			c = addUnsigned(c, oldc);
			d = addUnsigned(d, oldd);
			e = addUnsigned(e, olde);
		}
		return new int[] { a, b, c, d, e };
	}

	private static int[] toWords(String input) {
		if (input == null) {
			input = "";
		}
		int[] array = new int[input.length() * 8];
		for (int i = 0; i < input.length() * 8; i += 8) {
			// Each character's low byte goes into a word, the first at shift 24; e.g. ab gives
			// 0x61620000.
			array[i >> 5] |= (input.charAt(i / 8) & 0xFF) << (24 - i % 32);
		}
		int length = 0;
		// Only the leading non-zero words are kept; padWords later grows the array back with zero
		// words.
		while (length < array.length) {
			if (array[length] != 0) {
				length++;
			} else {
				break;
			}
		}
		int[] words = new int[length];
		for (int i = 0; i < length; i++) {
			words[i] = array[i];
		}
		return words;
	}

	private static int[] padWords(int[] input, int size) {
		int position = input.length;
		// If we already have sufficient padding or elegible size
		if (position >= size + 1) {
			return input;
		}
		// The new array has size + 1 entries, so index size is writable, and the old words are
		// copied to the front.
		int[] output = new int[size + 1];
		for (int i = 0; i < size; i++) {
			output[i] = 0;
		}
		for (int i = 0; i < position; i++) {
			output[i] = input[i];
		}
		return output;
	}

	private static int roundConstant(int n) {
		// Four constants, each used for 20 rounds, as are the four round functions below.
		if (n < 20)
			return 1518500249;
		if (n < 40)
			return 1859775393;
		if (n < 60)
			return -1894007588;
		return -899497514;
	}

	private static int rotateLeft(int n, int s) {
		return (n << s) | (n >>> (32 - s));
	}

	private static int roundFunction(int rondNumber, int b, int c, int d) {
		if (rondNumber < 20) {
			return ((b & c) | ((~b) & d));
		}
		if (rondNumber < 40) {
			return (b ^ c ^ d);
		}
		if (rondNumber < 60) {
			return ((b & c) | (b & d) | (c & d));
		}
		return (b ^ c ^ d);
	}

	private static int addUnsigned(int x, int y) {
		// Adding the 16-bit halves separately and carrying the low half's overflow gives the same
		// result as plain wrapping int addition.
		int lsw = (x & 0xFFFF) + (y & 0xFFFF);
		int msw = (x >> 16) + (y >> 16) + (lsw >> 16);
		return ((msw << 16) | (lsw & 0xFFFF));
	}

}
