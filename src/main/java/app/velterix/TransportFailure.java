/*
 * Turns an HTTP call failure into an IOException. IOException passes through as is, and
 * interruption becomes InterruptedIOException with the interrupt flag restored. Runtime exceptions
 * are thrown directly rather than returned, and other checked exceptions are wrapped.
 */
package app.velterix;

import java.io.IOException;
import java.io.InterruptedIOException;

final class TransportFailure {
    private TransportFailure() {
    }

    static IOException asIo(Exception e) {
        if (e instanceof IOException) {
            return (IOException) e;
        }
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            InterruptedIOException cancelled =
                    new InterruptedIOException("HTTP request cancelled");
            cancelled.initCause(e);
            return cancelled;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        return new IOException("HTTP request failed", e);
    }
}
