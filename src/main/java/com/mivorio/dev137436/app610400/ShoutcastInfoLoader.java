/*
 * Makes one status request per task. doInBackground derives the status page from the stream URL,
 * reads its body and parses it, and records an error code when it cannot. onPostExecute then
 * reports that code to onError before the callback delivers the info through onLoaded. So a failed
 * read reaches the listener twice, the second time with the empty info.
 */
package com.mivorio.dev137436.app610400;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page (/7.html) of the Shoutcast server that serves a live stream. Its body holds
 * one line: "current listeners,status,peak,max,unique,bitrate,song title". A server that cannot be
 * reached (-1) or gives no such line (-3) is told to the listener's onError with the stream's URL,
 * and yields ShoutcastInfo.empty().
 */
final class ShoutcastInfoLoader extends TrackInfoTask<String> {

    private final RemoteTrackInfoLoader.TrackInfoCallback listener;
    /**
     * Set by doInBackground and read by onPostExecute; AsyncTask runs the two one after the other.
     */
    private String url;
    /**
     * Stays 0 on success. It is -1 when the connection or the read fails, and -3 when the body
     * does not parse.
     */
    private int errorCode;

    ShoutcastInfoLoader(final RemoteTrackInfoLoader.TrackInfoCallback listener) {
        // The wrapper captures the parameter, because the field cannot be used before super
        // returns. It forwards each result to onLoaded.
        super(new Callback() {
            @Override
            public void onTrackInfoLoaded(ShoutcastInfo info) {
                listener.onLoaded(info);
            }
        });
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            final URL stream = new URL(urls[0]);
            final String page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
            // The server gives its stream, not the page, to clients that are no browser.
            final HttpURLConnection connection = HttpUtils.openConnection(page, null, "Mozilla/5.0", 10000, 10000);
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // Cancelling stops the read early and the partial body is still parsed. AsyncTask
                // then calls onCancelled instead of onPostExecute, so no listener method runs.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                final ShoutcastInfo info = parse(body.toString("UTF-8"));
                if (info == null) {
                    errorCode = -3;
                    return ShoutcastInfo.empty();
                }
                return info;
            } finally {
                // The connection is released on every path, including a body that does not parse.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The error is reported before the info, so the listener hears of the failure first.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        super.onPostExecute(info);
    }

    /**
     * The status line inside the page's body (the whole text when it has no body tag), or null when
     * there is none. The song title may hold commas of its own.
     */
    static ShoutcastInfo parse(String page) {
        // The lower-cased copy finds the tags in any case, such as "<BODY>", while the fields are
        // cut from the original text.
        final String lower = page.toLowerCase(Locale.US);
        final int open = lower.indexOf("<body>");
        final int start = open != -1 ? open + "<body>".length() : 0;
        final int end = lower.indexOf("</body>", start);
        // Splitting into at most seven parts keeps the title's own commas in the last field. For
        // example, "12,1,30,100,8,128,Song, Live" gives the title "Song, Live".
        final String[] fields = page.substring(start, end != -1 ? end : page.length()).trim().split(",", 7);
        // Fewer fields, as on an error page, give null and so the code -3.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
