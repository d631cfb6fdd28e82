/*
 * RC4: the constructor runs key scheduling into state, and transform XORs a message with the
 * keystream and then restores the state. Every call therefore starts from the same keystream, and
 * encrypting and decrypting are the same operation.
 */
package com.velvovik.library.util;

public class Rc4Cipher {

	private final byte[] state = new byte[256];
	private final byte[] key = new byte[256];
	private final int keyLength;

	public Rc4Cipher(byte[] key) {

		if (key.length < 1 || key.length > 256) {
			throw new IllegalArgumentException("key must be between 1 and 256 bytes");
		} else {
			this.keyLength = key.length;

			int i;
			for (i = 0; i < 256; ++i) {
				this.state[i] = (byte) i;
				this.key[i] = key[i % this.keyLength];
			}

			int j = 0;

			for (i = 0; i < 256; ++i) {
				// Bytes are signed, but the sum is masked with & 255 after adding, e.g. j 0 plus
				// state -56 plus key 10 gives -46, which masks to 210.
				j = j + this.state[i] + this.key[i] & 255;
				byte temp = this.state[j];
				this.state[j] = this.state[i];
				this.state[i] = temp;
			}

		}
	}

	public byte[] transform(byte[] message) {
		byte[] initialState = this.state.clone();
		int i = 0;
		int j = 0;

		byte[] output = new byte[message.length];

		for (int s = 0; s < message.length; ++s) {
			i = i + 1 & 255;
			j = j + this.state[i] & 255;
			byte temp = this.state[j];
			this.state[j] = this.state[i];
			this.state[i] = temp;
			int t = this.state[i] + this.state[j] & 255;
			output[s] = (byte) (this.state[t] ^ message[s]);
		}

		System.arraycopy(initialState, 0, this.state, 0, this.state.length);
		return output;
	}

	public byte[] decrypt(byte cipherText[]) {
		return transform(cipherText);
	}
}
