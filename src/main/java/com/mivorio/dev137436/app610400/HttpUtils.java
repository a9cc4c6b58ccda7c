/*
 * Helpers for plain HTTP downloads: openConnection configures an HttpURLConnection without
 * connecting, hasUnacceptableContentType checks the response type, and saveToFile streams the body
 * to disk. saveToFile reports progress through ProgressCallback and lets the callback cancel.
 * saveToFile always disconnects the connection, whether it returns or throws.
 */
package com.mivorio.dev137436.app610400;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

public final class HttpUtils {

    /**
     * Told of the expected size once it is known (addBytes) and of the bytes saved so far
     * (onProgress), whose return value true cancels the transfer.
     */
    public interface ProgressCallback {
        void addBytes(long bytes);

        boolean onProgress(long bytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens an HTTP connection to url; acceptHeader and userAgent are sent when not null.
     */
    public static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent,
                                                   final int connectTimeout, final int readTimeout) throws IOException {
        // Opening a URLConnection does not connect yet. A URL whose scheme yields some other kind
        // of URLConnection, file: for one, is refused here before any request is made. Both
        // timeouts are in milliseconds.
        final URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return (HttpURLConnection) connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of mimeTypes.
     */
    public static boolean hasUnacceptableContentType(final HttpURLConnection connection, final Collection<String> mimeTypes) {
        final String contentType = connection.getContentType();
        // The part before ';' is trimmed and lower-cased, so "Text/HTML; charset=UTF-8" matches an
        // entry "text/html". Entries of mimeTypes must be lower-case to match, and a response with
        // no content type gives false.
        return contentType != null && mimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Saves the response body to file. An error status throws before the file is created; a
     * cancelled or failed transfer deletes the part already written.
     */
    public static void saveToFile(final HttpURLConnection connection, final File file, final ProgressCallback callback) throws IOException {
        try {
            final InputStream in = connection.getInputStream();
            // getContentLength is -1 when the server sends no length, so addBytes is called only
            // for a known positive size.
            final int length = connection.getContentLength();
            if (length > 0) callback.addBytes(length);
            final OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                final byte[] buffer = new byte[8192];
                long total = 0;
                boolean cancelled = false;
                int count;
                // The cancel flag is checked before each read, so a true from onProgress stops
                // right after the chunk just written. Each report carries the running total, e.g.
                // 8192 then 16384 after two full reads.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    cancelled = callback.onProgress(total);
                }
                complete = !cancelled;
            } finally {
                in.close();
                out.close();
                // A partial file would later pass for a complete download.
                if (!complete) file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
