package org.xbill.DNS.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * An implementation of hash-based message authentication codes (HMACs). HMAC
 * provides message integrity for an unreliable transmission medium, where the
 * sender and receiver share a common key. An HMAC is a cryptographic checksum:
 * <p>
 * HMAC_K(M) = H((K XOR opad) || H((K XOR ipad) || M))
 */

public class HMAC {
	/**
	 * The inner pad is fed into the digest as soon as the key is set, so data passed to update()
	 * lands after it; it stays shared with the caller when passed in.
	 */
	MessageDigest digest;
	private byte[] innerPad;
	private byte[] outerPad;

	private static final byte IPAD = 0x36;
	private static final byte OPAD = 0x5C;
	private static final byte BLOCK_LENGTH = 64;

	private void setKey(byte[] key) {
		// Keys longer than the 64-byte block are replaced by their hash, and the digest is reset
		// so that hashing leaves nothing behind for the inner pad.
		if (key.length > BLOCK_LENGTH) {
			key = digest.digest(key);
			digest.reset();
		}

		innerPad = new byte[BLOCK_LENGTH];
		outerPad = new byte[BLOCK_LENGTH];
		int i;
		for (i = 0; i < key.length; i++) {
			innerPad[i] = (byte) (key[i] ^ IPAD);
			outerPad[i] = (byte) (key[i] ^ OPAD);
		}
		// Shorter keys are zero-padded, so the rest of each pad is just the pad constant XOR 0.
		for (; i < BLOCK_LENGTH; i++) {
			innerPad[i] = IPAD;
			outerPad[i] = OPAD;
		}
		digest.update(innerPad);
	}

	/**
	 * Creates a new HMAC instance with the given digest and key.
	 * 
	 * @param digest
	 *            The message digest object. It is reset before use.
	 * @param key
	 *            The key to use with the HMAC
	 */
	public HMAC(MessageDigest digest, byte[] key) {
		digest.reset();
		this.digest = digest;
		setKey(key);
	}

	/**
	 * Creates a new HMAC instance with the given digest and key.
	 * 
	 * @param digestName
	 *            The name of the digest algorithm to use. The algorithm must
	 *            be supported by the integrated JCE provider or other
	 *            installed providers
	 * @param key
	 *            The key to use with the HMAC
	 */
	public HMAC(String digestName, byte[] key) {
		try {
			digest = MessageDigest.getInstance(digestName);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("unknown digest algorithm "
					+ digestName);
		}
		setKey(key);
	}

	/**
	 * Adds data to the HMAC input
	 */
	public void update(byte[] b, int offset, int len) {
		digest.update(b, offset, len);
	}

	/**
	 * Adds data to the HMAC input
	 */
	public void update(byte[] b) {
		digest.update(b);
	}

	/**
	 * Computes the HMAC signature. Call clear() before using the object again.
	 */
	public byte[] sign() {
		// Finishing the inner hash also resets the digest; the explicit reset before the outer pad
		// keeps the order safe.
		byte[] output = digest.digest();

		digest.reset();
		digest.update(outerPad);
		// After this the digest holds no inner pad, so clear() must run before another message is
		// fed.
		return digest.digest(output);
	}

	/**
	 * Computes the HMAC signature and returns true if it matches the existing
	 * signature. Call clear() before using the object again.
	 */
	public boolean verify(byte[] signature) {
		// Arrays.equals returns false for a null signature and compares lengths first.
		return Arrays.equals(signature, sign());
	}

	/**
	 * Resets the object to be used again.
	 */
	public void clear() {
		digest.reset();
		digest.update(innerPad);
	}

}
