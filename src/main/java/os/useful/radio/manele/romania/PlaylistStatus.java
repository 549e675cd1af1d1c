package os.useful.radio.manele.romania;

/** Status of the playlist manager's last job, kept in its SharedPreferences by name. */
public enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming one leaves any saved value unreadable.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
