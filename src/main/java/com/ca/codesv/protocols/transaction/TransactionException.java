package com.ca.codesv.protocols.transaction;

/**
 * Thrown when transactions can't be read, parsed, virtualized or stored.
 */
public class TransactionException extends RuntimeException {

    /**
     * Unchecked, so failures pass through Transaction and Repository methods, which declare no
     * exceptions.
     */
    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
