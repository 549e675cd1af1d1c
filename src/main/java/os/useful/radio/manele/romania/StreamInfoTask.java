package os.useful.radio.manele.romania;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast (v1) status page /7.html of a stream's host and port. A failure reports
 * StreamInfo.empty() to the callbacks, so the caller can still show what it has.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** A page came back, but it is not a status line. */
    static final int STATUS_NOT_STATUS_LINE = -1;
    /** The server could not be reached or the page could not be read. */
    static final int STATUS_NO_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int STATUS_HTTP_ERROR = -3;

    interface StreamListener {
        void onStreamResolved(StreamInfo info);

        /** badUrl is the stream URL whose status page failed. */
        void onStreamError(String badUrl, int status);
    }

    private StreamListener listener;
    private String streamUrl;
    /**
     * Stays 0 on success; set only on the paths that return StreamInfo.empty().
     */
    private int errorStatus;

    StreamInfoTask(AsyncTaskCallbacks<StreamInfo> callbacks) {
        super(callbacks);
    }

    void setStreamListener(StreamListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Only the first URL is used; any others are ignored.
        streamUrl = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // A Shoutcast v1 server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A server that never answers would otherwise hold this lookup, and every AsyncTask
            // after it (they run one at a time), even once the user has cancelled.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any 4xx or 5xx status is an HTTP error, and the body is not read.
                if (connection.getResponseCode() >= 400) {
                    errorStatus = STATUS_HTTP_ERROR;
                    return StreamInfo.empty();
                }
                StreamInfo info = parse(read(connection.getInputStream()));
                if (info != null) {
                    return info;
                }
                errorStatus = STATUS_NOT_STATUS_LINE;
            } finally {
                // Runs on every path, including a page that fails to parse.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed stream URL lands here too, since MalformedURLException is an
            // IOException.
            errorStatus = STATUS_NO_CONNECTION;
        }
        return StreamInfo.empty();
    }

    /**
     * With a listener, a resolved stream goes to it alone, so the info is shown once; a failure
     * goes to both, the callbacks getting StreamInfo.empty().
     */
    @Override
    protected void onPostExecute(StreamInfo result) {
        // An identity check: only the shared empty instance counts as a failure.
        if (listener != null && result != StreamInfo.empty()) {
            listener.onStreamResolved(result);
            return;
        }
        if (listener != null) {
            listener.onStreamError(streamUrl, errorStatus);
        }
        super.onPostExecute(result);
    }

    /**
     * The page's text is "current,status,peak,max,unique,bitrate,song title" (the title may hold
     * commas); null when it is not such a line.
     */
    static StreamInfo parse(String page) {
        // fromHtml drops the tags, and limit 7 keeps commas in the title, e.g.
        // "12,1,40,100,30,128,A, B" gives title "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0]);
            info.status = Integer.parseInt(fields[1]);
            info.peakListeners = Integer.parseInt(fields[2]);
            info.maxListeners = Integer.parseInt(fields[3]);
            info.serverMaxListeners = info.maxListeners;
            // A non-numeric unique count rejects the whole line.
            Integer.parseInt(fields[4]); // unique listeners: checked, not shown
            info.bitrate = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Bytes are decoded as UTF-8 only after the whole page has been read.
        return out.toString("UTF-8");
    }
}
