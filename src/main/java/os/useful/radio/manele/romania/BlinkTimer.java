package os.useful.radio.manele.romania;

import android.os.Handler;

/**
 * Runs a tick every {@code delay} ms while {@code running}; callers start it by posting
 * {@code runnable} and setting {@code running}, and stop it by removing the callback.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long delay = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Checked after each tick, so a tick that clears running is the last one; removing
                // the callback drops a pending one.
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
