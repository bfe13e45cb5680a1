/*
 * Exercises Volley's JSON request and pooled byte stream and the app.stream wrappers directly,
 * without any screen. The JSON test gives a RequestQueue a fake Network that records each request
 * and answers from a per-URL map, so both the body sent and the parse of each reply can be
 * checked. The stream tests feed fixed byte arrays and follow the counts step by step.
 */
package com.lanrino.roadbouncesocial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.stream.LimitedInputStream;
import app.stream.MarkLimitInputStream;
import app.stream.PooledInputStream;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.o.JsonObjectRequest;
import com.android.volley.o.PoolingByteArrayOutputStream;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.NoCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Volley's JSON request and pooled byte stream (com.android.volley.o) and the app.stream input
 * streams. Robolectric runs Volley's dispatcher thread (it sets its thread priority).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void jsonRequestSendsUtf8BodyAndParsesReplyOrFailsWithParseError() throws Exception {
        // Three canned replies: valid JSON with a non-ASCII value, text that is not JSON, and a
        // Content-Type naming a charset that does not exist.
        final Map<String, NetworkResponse> replies = new HashMap<>();
        replies.put("http://host/ok", new NetworkResponse(utf8("{\"km\":\"5 é\"}"),
                Collections.<String, String>emptyMap()));
        replies.put("http://host/bad", new NetworkResponse(utf8("not json"),
                Collections.<String, String>emptyMap()));
        replies.put("http://host/charset", new NetworkResponse(utf8("{}"),
                Collections.singletonMap("Content-Type", "application/json; charset=no-such")));
        final Map<String, Object> sent = new HashMap<>();
        Network network = new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                sent.put("type", request.getBodyContentType());
                sent.put("body", request.getBody());
                return replies.get(request.getUrl());
            }
        };
        // No cache and one network thread, with delivery run inline on the dispatcher thread, so
        // results reach send's queue without a main looper.
        RequestQueue queue = new RequestQueue(new NoCache(), network, 1, new ExecutorDelivery(Runnable::run));
        queue.start();
        try {
            JSONObject reply = (JSONObject) send(queue, "http://host/ok");
            assertEquals("5 é", reply.getString("km"));
            assertEquals("application/json; charset=utf-8", sent.get("type"));
            assertArrayEquals(utf8("{\"name\":\"é\"}"), (byte[]) sent.get("body"));
            // Both failures reach the error listener as ParseError, told apart by their cause.
            assertTrue(((ParseError) send(queue, "http://host/bad")).getCause() instanceof JSONException);
            assertTrue(((ParseError) send(queue, "http://host/charset")).getCause()
                    instanceof UnsupportedEncodingException);
        } finally {
            queue.stop();
        }
    }

    private static Object send(RequestQueue queue, String url) throws Exception {
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        // The listener and the error listener feed the same queue, so the caller gets a JSONObject
        // or a VolleyError. poll returns null if nothing arrives within 10 s.
        queue.add(new JsonObjectRequest(Request.Method.POST, url, new JSONObject().put("name", "é"), result::add, result::add));
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void pooledByteStreamGrowsPastItsFirstBufferAndReturnsBuffers() throws IOException {
        ByteArrayPool pool = new ByteArrayPool(4096);
        byte[] first = new byte[256];
        // The stream starts from this pooled buffer. Writing 300 bytes outgrows it, so it goes
        // back to the pool, as the assertSame below shows.
        pool.returnBuf(first);
        PoolingByteArrayOutputStream out = new PoolingByteArrayOutputStream(pool, 0);
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        out.write(data, 0, 299);
        out.write(data[299]);
        assertArrayEquals(data, out.toByteArray());
        assertSame(first, pool.getBuf(256));
        out.close();
        // close() hands back the grown buffer with the written bytes still in it, so byte 299 is
        // data[299].
        byte[] grown = pool.getBuf(300);
        assertEquals(data[299], grown[299]);
    }

    @Test
    public void limitedStreamThrowsWhenShortAndReportsExpectedBytes() throws IOException {
        InputStream in = LimitedInputStream.wrap(new ByteArrayInputStream(new byte[3]), 5);
        // available reports the 5 bytes still expected, not the 3 the source holds.
        assertEquals(5, in.available());
        assertEquals(0, in.read());
        assertEquals(4, in.available());
        // Only the source's last 2 bytes come back, leaving the stream 2 bytes short.
        assertEquals(2, in.read(new byte[10]));
        try {
            in.read();
            fail("a stream 2 bytes short must throw at its end");
        } catch (IOException expected) {
            assertEquals("Failed to read all expected data, expected: 5, but read: 3", expected.getMessage());
        }
    }

    @Test
    public void markLimitsReadsAndSkipsUntilReset() throws IOException {
        MarkLimitInputStream in = new MarkLimitInputStream(new ByteArrayInputStream(new byte[20]));
        // The mark caps reads at 6 bytes. Reading 4 leaves 2 and one more leaves 1, so skip(5)
        // skips only that 1; after that reads give -1 and skip gives 0.
        in.mark(6);
        assertEquals(4, in.read(new byte[4], 0, 4));
        assertEquals(2, in.available());
        assertEquals(0, in.read());
        assertEquals(1, in.skip(5));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4], 0, 4));
        assertEquals(0, in.skip(1));
        // Returning to the mark lifts the cap, so all 20 bytes read.
        in.reset();
        assertEquals(20, in.read(new byte[30], 0, 30));
    }

    @Test
    public void pooledStreamKeepsFailureAndIsReusedAfterRecycle() throws IOException {
        final IOException failure = new IOException("broken");
        PooledInputStream stream = PooledInputStream.obtain(new InputStream() {
            @Override
            public int read() throws IOException {
                throw failure;
            }

            @Override
            public long skip(long n) throws IOException {
                throw failure;
            }
        });
        // The source's IOException is caught and kept, so read gives -1 and skip gives 0.
        assertEquals(-1, stream.read());
        assertSame(failure, stream.getException());
        assertEquals(0, stream.skip(3));
        // recycle clears the failure and returns the instance to the pool, so the next obtain
        // hands out the same object over the new source.
        stream.recycle();
        assertNull(stream.getException());
        PooledInputStream again = PooledInputStream.obtain(new ByteArrayInputStream(new byte[]{7}));
        assertSame(stream, again);
        assertEquals(7, again.read());
        assertNull(again.getException());
    }
}
