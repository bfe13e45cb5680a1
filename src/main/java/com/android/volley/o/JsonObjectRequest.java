/*
 * Builds on JsonRequest. The constructor turns the JSONObject into the fixed body string. Volley
 * later calls parseNetworkResponse off the main thread to decode and parse the reply bytes, so the
 * listener receives a ready JSONObject and the error listener a ParseError.
 */
package com.android.volley.o;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSONObject as the request body and parses the reply body into a JSONObject.
 */
public class JsonObjectRequest extends JsonRequest<JSONObject> {

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null jsonRequest gives a null body string, so getBody() returns null.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in the Content-Type header and falls back to utf-8.
            String jsonString = new String(response.data, HttpHeaderParser
                    .parseCharset(response.headers, "utf-8"));
            // The cache entry is built from the reply headers, so Volley's caching follows the
            // server's cache and expiry headers.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name and malformed JSON both reach the error listener as a
            // ParseError.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

}
