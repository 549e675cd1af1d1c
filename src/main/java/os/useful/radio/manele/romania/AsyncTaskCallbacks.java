package os.useful.radio.manele.romania;

/**
 * Receives the result of a background task when it finishes.
 */
interface AsyncTaskCallbacks<T> {
    /**
     * result may be null. AssetInfoTask gives null for an unreadable asset.
     */
    void onFinished(T result);
}
