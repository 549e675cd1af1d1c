/*
 * When run, removes the activity's dialog with id 3 and shows a long toast saying the track info
 * could not be got.
 */
package os.useful.radio.manele.romania;

import android.widget.Toast;

final class Shoutcastradio_1576662024_6c9c2e36f1_TrackInfoFailure implements Runnable {
    final Shoutcastradio_1576662024_6c9c2e36f1 activity;

    Shoutcastradio_1576662024_6c9c2e36f1_TrackInfoFailure(Shoutcastradio_1576662024_6c9c2e36f1 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
