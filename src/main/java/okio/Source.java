/*
 * Supplier of bytes: read moves up to byteCount bytes into a Buffer and returns the count, or -1
 * once exhausted.
 */
package okio;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {
  long read(Buffer sink, long byteCount) throws IOException;

  Timeout timeout();

  @Override void close() throws IOException;
}
