package cloud.torviria.ahmedneinaa;

/**
 * What the play button of an episode does with a remote file that is not cached yet. The names are
 * the values stored under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode
{
    /** Play the remote file while it loads. */
    STREAM,
    /** Download the file first; it plays when the download is done. */
    DOWNLOAD
}
