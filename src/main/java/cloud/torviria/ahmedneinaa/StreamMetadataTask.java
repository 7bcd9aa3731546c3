package cloud.torviria.ahmedneinaa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an item by its url and hands them to the listener; null when the media
 * can't be read.
 */
public class StreamMetadataTask extends TrackInfoTask<String, String[]> {
    private final TrackMetadataListener listener;

    public StreamMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // On unreadable media setDataSource throws a RuntimeException, which becomes a null
            // result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadataListener.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the native retriever is always freed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTags(tags);
    }

    /**
     * Errors from release are ignored, so they never replace the returned tags or the exception on
     * its way out.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }
}
