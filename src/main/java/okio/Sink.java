/*
 * Destination for bytes: write takes byteCount bytes from a Buffer, flush pushes pending data
 * onward, timeout limits blocking and close releases the sink.
 */
package okio;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface Sink extends Closeable, Flushable {
  void write(Buffer source, long byteCount) throws IOException;

  @Override void flush() throws IOException;

  Timeout timeout();

  @Override void close() throws IOException;
}
