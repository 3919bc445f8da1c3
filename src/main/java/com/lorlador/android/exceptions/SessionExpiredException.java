package com.lorlador.android.exceptions;

/**
 * Thrown when the server refuses the stored access token (HTTP 401).
 */
public class SessionExpiredException extends Exception {

    private static final long serialVersionUID = 4018934613213062381L;

    public SessionExpiredException() {
        super();
    }
}
