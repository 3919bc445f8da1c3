package com.lorlador.android.exceptions;

/**
 * Thrown when the server answers a request with an error; the message is the server's text, shown
 * to the user.
 */
public class RequestErrorException extends Exception {

    private static final long serialVersionUID = -3307440542207823764L;

    public RequestErrorException(String message) {
        super(message);
    }
}
