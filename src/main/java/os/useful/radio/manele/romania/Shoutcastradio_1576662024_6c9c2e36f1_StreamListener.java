package os.useful.radio.manele.romania;

/**
 * Results of resolving a stream for one item are forwarded to the activity.
 */
final class Shoutcastradio_1576662024_6c9c2e36f1_StreamListener implements StreamInfoTask.StreamListener {
    final Shoutcastradio_1576662024_6c9c2e36f1 activity;
    final AudioItem item;

    Shoutcastradio_1576662024_6c9c2e36f1_StreamListener(Shoutcastradio_1576662024_6c9c2e36f1 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called only for a real result; StreamInfo.empty() never reaches this method.
     */
    @Override
    public final void onStreamResolved(StreamInfo info) {
        Shoutcastradio_1576662024_6c9c2e36f1.showTrackInfo(this.activity, this.item, info);
    }

    @Override
    public final void onStreamError(String html, int status) {
        // Only statuses -3 and -1 keep the URL of the station whose status page failed (isTrackChanged
        // compares a URL with it); any other error is dropped silently.
        if ((status == -3) || (status == -1)) {
            // -3 is an HTTP error and -1 a page that was not a status line; -2, no connection, is
            // dropped.
            this.activity.lastBadHtml = html;
        }
    }
}
