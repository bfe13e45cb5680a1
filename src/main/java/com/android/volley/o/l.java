package com.android.volley.o;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

/**
 * Base for requests with a JSON body. The body string is fixed at construction and encoded as
 * utf-8.
 */
public abstract class l<T> extends Request<T> {

    /**
     * The content type is always "application/json; charset=utf-8", which matches the encoding
     * used in getBody().
     */
    private static final String w =
            String.format("application/json; charset=%s", "utf-8");
    private final Object t = new Object();
    private final String v;
    private Response.Listener<T> u;

    public l(int method, String url, String requestBody, Response.Listener<T> listener,
             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        u = listener;
        v = requestBody;
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener is read under t and called outside it, so onResponse never runs while
        // holding the lock.
        Response.Listener<T> listener;
        synchronized (t) {
            listener = u;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        return w;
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
        return getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body yields null. An encoding failure is logged and also yields null.
            return v == null ? null : v.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s",
                    v, "utf-8");
            return null;
        }
    }
}
