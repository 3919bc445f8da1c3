package com.lorlador.android.exceptions;

/**
 * Thrown when the server refuses a request because the account is over its storage limit
 * (HTTP 402); the message is the server's text.
 */
public class OTLException extends Exception {

    private static final long serialVersionUID = 7531994367431164720L;

    public OTLException(String message) {
        super(message);
    }
}
