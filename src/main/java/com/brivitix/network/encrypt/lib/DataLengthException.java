package com.brivitix.network.encrypt.lib;

public class DataLengthException extends RuntimeCryptoException {
    private static final long serialVersionUID = -9200312097354834503L;

    public DataLengthException() {}
	
	/**
	 * Base constructor.
	 *
	 * @param message the message to be carried with the exception.
	 */
    public DataLengthException(String message) {
        super(message);
    }
}
