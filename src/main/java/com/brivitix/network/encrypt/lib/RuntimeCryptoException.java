package com.brivitix.network.encrypt.lib;

public class RuntimeCryptoException extends RuntimeException {
    private static final long serialVersionUID = -590668220743908049L;

    public RuntimeCryptoException() {}
	
	/**
	 * Base constructor.
	 *
	 * @param message the message to be carried with the exception.
	 */
    public RuntimeCryptoException(String message) {
        super(message);
    }
}
