/*
 * Generic over the parsed reply type T. Subclasses supply parseNetworkResponse, while this class
 * supplies the body bytes, the content type and delivery to the success listener. Volley calls
 * getBody when sending and deliverResponse with the parsed result.
 */
package com.android.volley.o;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

/**
 * Base for requests with a JSON body. The body string is fixed at construction and encoded as
 * utf-8.
 */
public abstract class JsonRequest<T> extends Request<T> {

    /**
     * The content type is always "application/json; charset=utf-8", which matches the encoding
     * used in getBody().
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", "utf-8");
    /**
     * Guards reads of listener.
     */
    private final Object lock = new Object();
    private final String requestBody;
    private Response.Listener<T> listener;

    public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
             Response.ErrorListener errorListener) {
        // errorListener goes to Request, which handles failures; only the success listener is kept
        // here.
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener is read under lock and called outside it, so onResponse never runs while
        // holding the lock.
        Response.Listener<T> listener;
        synchronized (lock) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        // Also returned by the deprecated getPostBodyContentType, so old and new callers send the
        // same header.
        return PROTOCOL_CONTENT_TYPE;
    }

    @Deprecated
    @Override
    public byte[] getPostBody() {
        // Delegates to getBody(), so both methods always return the same bytes.
        return getBody();
    }

    @Deprecated
    @Override
    public String getPostBodyContentType() {
        // Old callers using the post-body API get the same value as getBodyContentType.
        return getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body yields null. An encoding failure is logged and also yields null.
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, "utf-8");
            return null;
        }
    }
}
