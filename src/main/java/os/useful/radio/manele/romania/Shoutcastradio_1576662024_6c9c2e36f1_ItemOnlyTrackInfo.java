/*
 * Runnable that shows the track-info dialog for an item using only the item's own title and
 * description, with artist, album, year and the shoutcast field blanked. When run, it removes
 * dialog 3 and clears and redraws the activity's track info. It then fills the fields, refreshes
 * their views, marks the info as shown and opens dialog 2.
 */
package os.useful.radio.manele.romania;

final class Shoutcastradio_1576662024_6c9c2e36f1_ItemOnlyTrackInfo implements Runnable {
    final Shoutcastradio_1576662024_6c9c2e36f1 activity;
    final AudioItem item;

    Shoutcastradio_1576662024_6c9c2e36f1_ItemOnlyTrackInfo(Shoutcastradio_1576662024_6c9c2e36f1 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Shoutcastradio_1576662024_6c9c2e36f1.clearTrackInfo(this.activity);
        Shoutcastradio_1576662024_6c9c2e36f1.updateNowPlayingUi(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Shoutcastradio_1576662024_6c9c2e36f1.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
