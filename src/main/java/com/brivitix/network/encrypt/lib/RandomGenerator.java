/*
 * Contract for random sources that accept seed material and fill byte arrays, whole or in part.
 */
package com.brivitix.network.encrypt.lib;

public interface RandomGenerator {
    public void addSeedMaterial(long seed);
    public void addSeedMaterial(byte[] seed);
    public void nextBytes(byte[] bytes);
    public void nextBytes(byte[] bytes, int start, int len);
}
