package com.android.volley.toolbox;

import android.util.JsonReader;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * A request whose JSON reply is read as a stream on Volley's network thread: readJson consumes
 * it (usually into the database) before any listener runs, and the reader is then handed to the
 * listener. Caching follows the reply's cache headers.
 */
public abstract class JsonReaderRequest extends Request<JsonReader> {

    private final Response.Listener<JsonReader> mListener;

    public JsonReaderRequest(int method, String url, Response.Listener<JsonReader> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * Reads the reply; runs on the network thread.
     */
    public abstract JsonReader readJson(JsonReader reader) throws Exception;

    @Override
    protected Response<JsonReader> parseNetworkResponse(NetworkResponse response) {
        try {
            String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
            JsonReader reader = new JsonReader(new InputStreamReader(
                    new ByteArrayInputStream(response.data), charset));
            readJson(reader);
            return Response.success(reader, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JsonReader response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
