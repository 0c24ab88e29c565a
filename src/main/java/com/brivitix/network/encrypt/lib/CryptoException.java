package com.brivitix.network.encrypt.lib;

public class CryptoException extends Exception {
    private static final long serialVersionUID = -588493866360435444L;

    public CryptoException() {}
	
	/**
	 * Base constructor.
	 *
	 * @param message the message to be carried with the exception.
	 */
    public CryptoException(String message) {
        super(message);
    }
}
