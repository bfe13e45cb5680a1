/*
 * Counts the bytes passing through a wrapped stream. When the wrapped stream reports end of stream
 * before limit bytes have been counted, it throws instead of returning -1. Instances are made
 * through wrap.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 校验期望长度的输入流封装类，数据未读满时抛出异常
 */
public final class LimitedInputStream extends FilterInputStream {
  private final long limit;
  private int bytesRead;

  LimitedInputStream(InputStream in, long limit) {
    super(in);
    this.limit = limit;
  }

  public static InputStream wrap(InputStream in, long limit) {
    return new LimitedInputStream(in, limit);
  }

  @Override public synchronized int available() throws IOException {
    // Reports the larger of the bytes still expected and the wrapped stream's own figure. For
    // example, limit 100 with 40 bytes read and in.available() returning 10 gives 60.
    return (int) Math.max(limit - bytesRead, in.available());
  }

  @Override public synchronized int read() throws IOException {
    int read = super.read();
    // 单字节读取计为 1 个字节，而不是字节的值
    recordRead(read >= 0 ? 1 : -1);
    return read;
  }

  /**
   * A non-negative count is added to bytesRead. An end of stream (-1) passes through only once the
   * limit is reached: with limit 10, a -1 after 10 bytes is returned, but a -1 after 7 bytes
   * throws.
   */
  private int recordRead(int read) throws IOException {
    if (read >= 0) {
      bytesRead += read;
    } else if ((limit - bytesRead) > 0) {
      throw new IOException("Failed to read all expected data"
          + ", expected: " + limit
          + ", but read: " + bytesRead);
    }
    return read;
  }

  @Override public int read(byte[] buffer) throws IOException {
    // Goes through the three-argument read so each byte is counted exactly once.
    return read(buffer, 0, buffer.length);
  }

  @Override public synchronized int read(byte[] buffer, int offset, int count)
      throws IOException {
    return recordRead(super.read(buffer, offset, count));
  }
}
