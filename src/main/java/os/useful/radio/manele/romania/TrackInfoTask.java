package os.useful.radio.manele.romania;

import android.os.AsyncTask;

/**
 * Looks up information about one track in the background and hands the result to its callbacks;
 * a cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    final AsyncTaskCallbacks<Result> callbacks;

    TrackInfoTask(AsyncTaskCallbacks<Result> callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Runs on the main thread. AsyncTask skips it for a cancelled task, so the callbacks then hear
     * nothing.
     */
    @Override
    protected void onPostExecute(Result result) {
        callbacks.onFinished(result);
    }
}
