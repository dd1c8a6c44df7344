/*
 * Fetches a live stream's Shoutcast status page. doInBackground derives the /7.html URL from the
 * stream URL, reads the whole page and parses it. It returns either a ShoutcastInfo or an Integer
 * error code as one Object. onPostExecute then calls the listener: on success onResult once, on
 * failure onError and then onResult with the shared empty info.
 */
package com.miritix.kennyg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (/7.html on the stream's host and port) of a live stream.
 * A failure reports onError(streamUri, code) and then onResult(ShoutcastInfo.empty()), so the
 * dialog always resolves.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        /** code: -1 I/O error, -3 the page is not a status page, -2 any other failure */
        void onError(String url, int code);
    }

    /**
     * The codes are negative so they can never be mistaken for an HTTP status.
     */
    static final int ERROR_IO = -1;
    static final int ERROR_OTHER = -2;
    static final int ERROR_UNUSABLE_PAGE = -3;

    /**
     * Used for both the connect and the read timeout, so a silent server can hold the task for up
     * to 15 s per phase.
     */
    private static final int TIMEOUT_MS = 15000;

    private final ResultListener listener;
    /**
     * Set in doInBackground and read in onPostExecute to name the failing stream, so each instance
     * serves one execution.
     */
    private String streamUri;

    public StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        streamUri = params[0];
        try {
            URL stream = new URL(streamUri);
            // Keeps only protocol, host and port and replaces path and query with /7.html. A port
            // of -1 (none given) keeps the protocol's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                // Shoutcast answers a non-browser client with the audio stream instead of the page
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // The whole body is buffered first, because parse needs the complete page to find
                // the body tags.
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        page.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The page is decoded as UTF-8; a page that is not a status line becomes
                // ERROR_UNUSABLE_PAGE rather than an exception.
                ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
                return info != null ? (Object) info : ERROR_UNUSABLE_PAGE;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch must stay before
            // the IOException one; otherwise a bad URL would report ERROR_IO.
            return ERROR_OTHER;
        } catch (IOException e) {
            return ERROR_IO;
        } catch (RuntimeException e) {
            return ERROR_OTHER;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            listener.onResult((ShoutcastInfo) result);
        } else {
            // Every non-info result is one of the boxed error codes, so the cast holds. onError
            // comes first so that onResult always arrives last.
            listener.onError(streamUri, (Integer) result);
            listener.onResult(ShoutcastInfo.empty());
        }
    }
}
