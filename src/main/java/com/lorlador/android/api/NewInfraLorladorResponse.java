package com.lorlador.android.api;

/**
 * What an error reply of the server said.
 */
public class NewInfraLorladorResponse {

    /** Null until an error body is parsed into it. */
    public Error mError;

    public static class Error {
        public String mErrorMessage;
    }
}
