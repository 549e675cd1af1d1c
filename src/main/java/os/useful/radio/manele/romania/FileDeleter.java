/*
 * Runs File.delete on a worker thread and hands the boolean result to a callback on the main
 * thread.
 */
package os.useful.radio.manele.romania;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean result);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; execute must be given at least one path, or this index
        // throws.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onFinished(result);
    }
}
