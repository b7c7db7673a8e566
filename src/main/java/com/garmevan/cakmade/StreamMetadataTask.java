package com.garmevan.cakmade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page /7.html on the host and port of a live stream's URL. Its body
 * holds "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle". On a failure the listener gets onLoadError(url, code), with the HTTP status code,
 * -1 when the connection failed or -3 when the page could not be read, and then
 * onTrackLoaded(ShoutcastInfo.none()), so the item can still be shown.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    /** Receives the result on the main thread. */
    public interface Listener {
        void onTrackLoaded(ShoutcastInfo shoutcastInfo);

        void onLoadError(String message, int httpStatusCode);
    }

    /**
     * Passed to onLoadError in place of an HTTP status code; they are negative, so they never
     * clash with a real status.
     */
    static final int ERROR_CONNECTION = -1;
    static final int ERROR_UNREADABLE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private String url;
    private ShoutcastInfo info;
    private int errorCode;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void load(String streamUrl) {
        // Set first so that onLoadError can name the URL even when it cannot be parsed; a
        // MalformedURLException is an IOException and ends as ERROR_CONNECTION.
        url = streamUrl;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Keeps only the protocol, host and port, dropping the stream's path and query.
            // getPort() is -1 when the URL names no port, and the URL constructor then uses the
            // protocol's default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is reported as it is, e.g. 404.
                errorCode = status;
                return;
            }
            info = parse(readAll(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_UNREADABLE;
            }
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a non-200 status.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void deliver() {
        if (info == null) {
            // The error comes first, then none(), so the listener always receives exactly one
            // onTrackLoaded.
            listener.onLoadError(url, errorCode);
            listener.onTrackLoaded(ShoutcastInfo.none());
        } else {
            listener.onTrackLoaded(info);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The cap is checked before each write, so up to 65536 + 4095 bytes can be kept before
            // reading stops.
            while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The page's fields, or null when it is not a 7.html page. */
    static ShoutcastInfo parse(String html) {
        // Lower-casing with Locale.US keeps the tag search independent of the device language.
        String lower = html.toLowerCase(java.util.Locale.US);
        int bodyStart = lower.indexOf("<body>");
        int bodyEnd = lower.indexOf("</body>");
        // A page with no body, or with </body> before <body>, gives null.
        if (bodyStart < 0 || bodyEnd < bodyStart) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = html.substring(bodyStart + 6, bodyEnd).split(",", 7);
        // Fewer than six commas means this is not a 7.html body. Because split keeps trailing
        // empty strings when a limit is given, an empty title still yields 7 fields.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
