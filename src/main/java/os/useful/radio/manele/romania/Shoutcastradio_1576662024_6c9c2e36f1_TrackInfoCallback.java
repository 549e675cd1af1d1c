/*
 * Callback that, once a TrackInfo lookup finishes, fills the activity's track-info fields and
 * opens dialog 2. The title and description come from the item, the artist, album and year from
 * the result, and the shoutcast field is blanked. Unlike the item-only runnable, it updates the
 * now-playing UI after the fields are set and the info is marked shown.
 */
package os.useful.radio.manele.romania;

final class Shoutcastradio_1576662024_6c9c2e36f1_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1576662024_6c9c2e36f1 activity;
    final AudioItem item;

    Shoutcastradio_1576662024_6c9c2e36f1_TrackInfoCallback(Shoutcastradio_1576662024_6c9c2e36f1 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo info) {
        this.activity.removeDialog(3);
        Shoutcastradio_1576662024_6c9c2e36f1.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with those three fields empty rather than left
        // over from an earlier track.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Shoutcastradio_1576662024_6c9c2e36f1.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Shoutcastradio_1576662024_6c9c2e36f1.updateNowPlayingUi(this.activity);
        this.activity.showDialog(2);
    }
}
