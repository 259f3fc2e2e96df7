/*
 * Stream helpers: a close that ignores null and swallows IOException, and a copy from one stream
 * into another.
 */
package com.nordelin.vamp.support.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        if (is == null || os == null) {
            throw new IOException("Unable to copy from or to a null stream.");
        }

        // Copies in 16 KB chunks until read reports end of stream with -1; neither stream is
        // flushed or closed here.
        final byte[] buf = new byte[16384];
        int read;
        while ((read = is.read(buf)) != -1) {
            os.write(buf, 0, read);
        }
    }
}
