package com.lorlador.android.api;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens the HTTP connections that a client uses, so that another kind can be handed in.
 */
public abstract class AbsConnectionFactory {

    public abstract HttpURLConnection createConnection(String url) throws IOException;
}
