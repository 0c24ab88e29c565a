/*
 * Empty marker type, so cipher init methods can accept any parameter object.
 */
package com.brivitix.network.encrypt.lib;

public interface CipherParameters {}
