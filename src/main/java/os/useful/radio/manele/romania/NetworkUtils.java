package os.useful.radio.manele.romania;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public class NetworkUtils {
    public interface DownloadListener {
        /** Bytes to transfer between progress reports. */
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens and connects; returns null for a URL that is not HTTP(S), and throws for an HTTP
     * error status.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection opened = new URL(url).openConnection();
        // Other schemes, such as file: URLs, open a connection of another type.
        if (!(opened instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Sends the request and reads the status, so timeouts and headers have to be set before
        // this point.
        int code = connection.getResponseCode();
        // Codes below 400, including a 3xx that was not followed, return the connection to the
        // caller.
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /**
     * True when the response's media type (parameters ignored) is one of the given types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // "audio/mpeg; charset=x" compares as "audio/mpeg".
        type = type.split(";")[0].trim();
        for (String t : types) {
            if (t.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file, reporting progress every getBufferSize() bytes and at
     * the end. A stopped or failed transfer leaves no file behind.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        // -1 when the server sends no length, such as for a chunked stream.
        listener.setTotalBytes(connection.getContentLength());
        long interval = listener.getBufferSize();
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            long reported = 0;
            int n;
            while (!stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // At most one report per interval bytes; an interval of 0 or less reports after
                // every read.
                if (done - reported >= interval) {
                    reported = done;
                    stopped = listener.onProgress(done);
                }
            }
            // Reports the bytes since the last report, so the final count goes out unless the
            // listener already stopped.
            if (!stopped && done > reported) {
                stopped = listener.onProgress(done);
            }
        } catch (IOException ex) {
            // The streams are closed before this runs, so the partial file can be removed.
            file.delete();
            throw ex;
        } finally {
            connection.disconnect();
        }
        // Deleted only after the streams are closed and the connection is dropped.
        if (stopped) {
            file.delete();
        }
    }
}
