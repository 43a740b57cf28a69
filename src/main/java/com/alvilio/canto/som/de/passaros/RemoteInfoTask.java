/*
 * Runs off the main thread. doInBackground turns the stream url into the status-page url, fetch
 * downloads that page over HTTP, and parseStatus turns its text into a TrackResult. Any failure
 * ends as a null result, and the base class then reports the error field, which holds the url.
 */
package com.alvilio.canto.som.de.passaros;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Live streams: fetches the stream server's Shoutcast-style status page (7.html) and parses
 * it. Takes the stream url; the status page is at the same host and port.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    /**
     * Used for both connecting and reading, so each phase gives up after 10 seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        String url = urls != null && urls.length > 0 ? urls[0] : null;
        // Set before any work so every null result below reports this url; with no url it stays
        // null.
        error = url;
        if (url == null) {
            return null;
        }
        // A malformed url, a network failure or a connection that is not an HttpURLConnection
        // (failed cast, a RuntimeException) all end as a null result.
        try {
            return parseStatus(fetch(statusUrl(url)));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** http://host:port/any/path gives http://host:port/7.html. */
    static URL statusUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        // Keeps protocol, host and port and drops path and query; a url without a port has port
        // -1, which the new URL leaves out as well.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    private String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer 7.html only to browser-like clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer gives null, which parseStatus turns into a null result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reading stops on cancel, at end of stream, or once 65536 bytes are held; the size
            // test runs after each read, so the text kept is at most one 4096-byte buffer over
            // that.
            while (!isCancelled() && (n = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the body of 7.html: "current,status,peak,max,unique,bitrate,song title" inside
     * the page's markup (the song title may hold commas). Returns null for anything else.
     */
    static TrackResult parseStatus(String page) {
        if (page == null) {
            return null;
        }
        // Strips every tag, across line breaks too because of (?s), so only the comma list is
        // left.
        String text = page.replaceAll("(?s)<[^>]*>", "").trim();
        // Limit 7 keeps commas in the title: "3,1,10,100,5,128,A, B" gives six numbers and the
        // title "A, B".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackResult result = new TrackResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            // fromHtml decodes entities such as &amp; in the title.
            result.title = Html.fromHtml(fields[6]).toString().trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
