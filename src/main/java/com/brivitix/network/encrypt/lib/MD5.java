package com.brivitix.network.encrypt.lib;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of all text given to Update since the last Final; Final starts it over.
 */
public class MD5 {
	private final MessageDigest digest;

	public MD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null charsetName means UTF-8.
	 */
	public void Update(String text, String charsetName) throws UnsupportedEncodingException {
		digest.update(text.getBytes(charsetName == null ? "UTF-8" : charsetName));
	}

	public byte[] Final() {
		return digest.digest();
	}
}
