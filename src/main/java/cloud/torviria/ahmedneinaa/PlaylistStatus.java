package cloud.torviria.ahmedneinaa;

/**
 * Status of Podcast26384_PlaylistManager, stored by name in its shared preferences and sent by name
 * in its broadcasts.
 */
public enum PlaylistStatus
{
    /**
     * The constants are stored and sent by name, so renaming one changes what readers of old
     * values get.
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
