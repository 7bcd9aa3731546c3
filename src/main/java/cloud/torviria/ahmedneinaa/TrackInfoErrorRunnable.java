package cloud.torviria.ahmedneinaa;

import android.widget.Toast;

/**
 * Replaces the track info progress dialog with a toast saying the item's info could not be read.
 */
public class TrackInfoErrorRunnable implements Runnable {
    private final Podcast26384 activity;
    private final AudioItem item;

    public TrackInfoErrorRunnable(Podcast26384 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // The progress dialog is removed first so it does not stay on screen behind the toast.
        activity.removeDialog(Podcast26384.DIALOG_GETTING_TRACK_INFO);

        // item.name fills the string's placeholder.
        Toast.makeText(activity,
                activity.getString(R.string.error_unable_to_get_track_info, item.name),
                Toast.LENGTH_LONG).show();
    }
}
