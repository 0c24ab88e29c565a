/*
 * Contract for message digests: bytes are fed through update, then doFinal writes the digest into
 * out at outOff.
 */
package com.brivitix.network.encrypt.lib;

public interface Digest {
	public String getAlgorithmName();
    public int getDigestSize();
	public void update(byte in);
	public void update(byte[] in, int inOff, int len);
	public int doFinal(byte[] out, int outOff);
	public void reset();
}
