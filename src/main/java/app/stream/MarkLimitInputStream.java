/*
 * After mark(n), at most n more bytes can be read or skipped before the stream reports its end.
 * This keeps callers within the range a later reset can restore. reset removes the cap again.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @文件描述 标记限定的InputStream
 */
public class MarkLimitInputStream extends FilterInputStream {

  /**
   * Integer.MIN_VALUE means no mark is active and reads are uncapped; any other value is the
   * remaining byte budget.
   */
  private int markLimit = Integer.MIN_VALUE;

  public MarkLimitInputStream(InputStream in) {
    super(in);
  }

  /**
   * Returns -1 when the budget is used up and otherwise caps the request: with markLimit 5, a
   * request for 8 becomes 5, while a request for 3 stays 3.
   */
  private long clampToLimit(long byteCount) {
    if (markLimit == 0) {
      return -1;
    }
    if (markLimit != Integer.MIN_VALUE && byteCount > markLimit) {
      return markLimit;
    }
    return byteCount;
  }

  /**
   * Subtracts the bytes actually moved, so a short read uses up only what it returned; an
   * end-of-stream result leaves the budget untouched.
   */
  private void updateLimit(long bytesRead) {
    if (markLimit != Integer.MIN_VALUE && bytesRead != -1) {
      markLimit -= bytesRead;
    }
  }

  @Override public int available() throws IOException {
    return markLimit == Integer.MIN_VALUE ? super.available() : Math.min(markLimit,
        super.available());
  }

  @Override public void mark(int readLimit) {
    super.mark(readLimit);

    markLimit = readLimit;
  }

  @Override public int read() throws IOException {
    if (clampToLimit(1) == -1) {
      return -1;
    }
    int result = super.read();
    updateLimit(1);
    return result;
  }

  @Override public void reset() throws IOException {
    super.reset();
    // Going back to the sentinel lifts the cap until the next mark.
    markLimit = Integer.MIN_VALUE;
  }

  @Override public long skip(long byteCount) throws IOException {
    byteCount = clampToLimit(byteCount);
    if (byteCount == -1) {
      // An exhausted budget makes skip report 0 bytes rather than -1.
      return 0;
    }
    long result = super.skip(byteCount);
    updateLimit(result);
    return result;
  }

  @Override public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    byteCount = (int) clampToLimit(byteCount);
    if (byteCount == -1) {
      return -1;
    }
    int result = super.read(buffer, byteOffset, byteCount);
    updateLimit(result);
    return result;
  }
}
