package cse.console.proxy.encrypt;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers shared by the key file code.
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    /**
     * Closes quietly; null is ignored so callers can close in a finally block without checking.
     */
    public static void close(Closeable closeable) {
        if (null == closeable) {
            return;
        }
        // A failed close is swallowed so that it never replaces an exception already leaving the
        // caller's try block.
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing more to do once the stream is done with
        }
    }
}
