/*
 * Closes the Podcast26384 track info progress dialog when run, by calling removeDialog with that
 * dialog's id.
 */
package cloud.torviria.ahmedneinaa;

/**
 * Removes the track info progress dialog.
 */
public class TrackInfoDismissRunnable implements Runnable {
    private final Podcast26384 activity;

    public TrackInfoDismissRunnable(Podcast26384 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Podcast26384.DIALOG_GETTING_TRACK_INFO);
    }
}
