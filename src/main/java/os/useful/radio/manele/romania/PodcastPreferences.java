package os.useful.radio.manele.romania;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Radio stations are only streamed: STREAM is the one mode this app has. */
    static PlayerMode getPlayerMode(Context context) {
        // The context is not read, so any context may be passed.
        return PlayerMode.STREAM;
    }
}
