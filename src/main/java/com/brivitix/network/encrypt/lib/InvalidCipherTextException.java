package com.brivitix.network.encrypt.lib;

public class InvalidCipherTextException extends CryptoException {
    private static final long serialVersionUID = -3295247809134480713L;

    public InvalidCipherTextException() {}
	
	/**
	 * Base constructor.
	 *
	 * @param message the message to be carried with the exception.
	 */
    public InvalidCipherTextException(String message) {
        super(message);
    }
}
