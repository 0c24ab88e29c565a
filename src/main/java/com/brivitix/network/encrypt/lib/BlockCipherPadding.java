/*
 * Contract for block padding schemes, initialized with a SecureRandom; padCount may throw
 * InvalidCipherTextException on malformed input.
 */
package com.brivitix.network.encrypt.lib;

import java.security.SecureRandom;

public interface BlockCipherPadding {
    public void init(SecureRandom random) throws IllegalArgumentException;
	public String getPaddingName();
	public int addPadding(byte[] in, int inOff);
	public int padCount(byte[] in) throws InvalidCipherTextException;
}
