/*
 * A digest that also reports a byte length through getByteLength.
 */
package com.brivitix.network.encrypt.lib;

public interface ExtendedDigest extends Digest {
    public int getByteLength();
}
