/*
 * Contract for a block cipher: init with a direction and parameters, then processBlock transforms
 * one block of getBlockSize bytes between the given offsets.
 */
package com.brivitix.network.encrypt.lib;

public interface BlockCipher {
    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;
    public String getAlgorithmName();
    public int getBlockSize();
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException;
    public void reset();

}
