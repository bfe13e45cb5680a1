/*
 * Replaces the inherited buffer with pooled arrays. Every write first calls expand, so the
 * inherited write never has to grow buf itself, and close and finalize hand the current array
 * back. After close, buf is null, so the stream must not be written or read again.
 */
package com.android.volley.o;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Byte stream that takes its buffers from a ByteArrayPool and hands them back to the pool.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {

    private final ByteArrayPool pool;

    public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // Starts at 256 bytes or more, even when size is smaller or zero.
        buf = pool.getBuf(Math.max(size, 256));
    }

    private void expand(int minCapacity) {
        // minCapacity is the number of extra bytes, not a total, so it is added to count.
        if (count + minCapacity <= buf.length) {
            return;
        }
        // Asks for twice what is needed. With count 450 and 100 more bytes on a 512-byte buffer,
        // it requests 1100.
        byte[] newbuf = pool.getBuf((count + minCapacity) * 2);
        System.arraycopy(buf, 0, newbuf, 0, count);
        // The old buffer goes back to the pool only after its bytes are copied out.
        pool.returnBuf(buf);
        buf = newbuf;
    }

    @Override
    public void close() throws IOException {
        // toByteArray must be called before close, because buf is null afterwards.
        pool.returnBuf(buf);
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        pool.returnBuf(buf);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        // The write methods are synchronized, so expand and the copy into buf happen under the
        // same lock.
        expand(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        expand(1);
        super.write(oneByte);
    }

}
