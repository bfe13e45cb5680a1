/*
 * A reusable InputStream wrapper is taken from a shared pool with obtain and handed back with
 * recycle. The read and skip methods catch IOException from the wrapped stream and store it. They
 * then return -1 from read or 0 from skip, so callers must check getException to tell a failure
 * from end of stream or an empty skip. available, close, mark and reset still throw.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * 可以回收利用的输入流，可以从池中获得
 * 本类只兼容InputStream API接口
 */
public class PooledInputStream extends InputStream {
  /**
   * Shared across all threads; every poll and offer happens under synchronized(POOL).
   */
  private static final Queue<PooledInputStream> POOL = QueueUtil.createQueue(0);

  private InputStream stream;
  private IOException exception;

  PooledInputStream() {
  }

  public static PooledInputStream obtain(InputStream bin) {
    PooledInputStream stream;
    synchronized (POOL) {
      stream = POOL.poll();
    }
    // The setStream call after this runs outside the lock because the instance is no longer in the
    // pool.
    if (stream == null) {
      stream = new PooledInputStream();
    }
    stream.setStream(bin);
    return stream;
  }

  void setStream(InputStream bin) {
    this.stream = bin;
  }

  @Override
  public int available() throws IOException {
    return stream.available();
  }

  @Override
  public void close() throws IOException {
    stream.close();
  }

  /**
   * Clears both fields so a reused instance does not report an earlier failure. It does not close
   * the wrapped stream. After recycle, any delegating call throws NullPointerException until
   * obtain sets a new stream.
   */
  public void recycle() {
    exception = null;
    stream = null;
    synchronized (POOL) {
      POOL.offer(this);
    }
  }

  @Override
  public void mark(int readLimit) {
    stream.mark(readLimit);
  }

  @Override
  public boolean markSupported() {
    return stream.markSupported();
  }

  @Override
  public int read(byte[] buffer) {
    int result = 0;
    try {
      // Goes straight to the wrapped stream's single-argument read, not through this class's
      // three-argument read.
      result = this.stream.read(buffer);
    } catch (IOException e) {
      exception = e;
      result = -1;
    }
    return result;
  }

  @Override
  public synchronized void reset() throws IOException {
    stream.reset();
  }

  @Override
  public long skip(long byteCount) {
    long result = 0;
    try {
      result = this.stream.skip(byteCount);
    } catch (IOException e) {
      exception = e;
      // A failed skip returns 0, just like a skip that moved no bytes; only getException tells the
      // two apart.
      result = 0;
    }
    return result;
  }

  public IOException getException() {
    return exception;
  }

  @Override
  public int read(byte[] buffer, int byteOffset, int byteCount) {
    int result = 0;
    try {
      result = this.stream.read(buffer, byteOffset, byteCount);
    } catch (IOException e) {
      exception = e;
      result = -1;
    }
    return result;
  }

  @Override
  public int read() {
    int result = 0;
    try {
      result = this.stream.read();
    } catch (IOException e) {
      exception = e;
      result = -1;
    }
    return result;
  }
}
