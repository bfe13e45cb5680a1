package com.android.volley.o;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Byte stream that takes its buffers from a ByteArrayPool and hands them back to the pool.
 */
public class m extends ByteArrayOutputStream {

    private final ByteArrayPool e;

    public m(ByteArrayPool pool, int size) {
        e = pool;
        // Starts at 256 bytes or more, even when size is smaller or zero.
        buf = e.getBuf(Math.max(size, 256));
    }

    private void a(int minCapacity) {
        if (count + minCapacity <= buf.length) {
            return;
        }
        // Asks for twice what is needed. With count 450 and 100 more bytes on a 512-byte buffer,
        // it requests 1100.
        byte[] newbuf = e.getBuf((count + minCapacity) * 2);
        System.arraycopy(buf, 0, newbuf, 0, count);
        // The old buffer goes back to the pool only after its bytes are copied out.
        e.returnBuf(buf);
        buf = newbuf;
    }

    @Override
    public void close() throws IOException {
        e.returnBuf(buf);
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        e.returnBuf(buf);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        a(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        a(1);
        super.write(oneByte);
    }

}
