package cloud.torviria.ahmedneinaa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and hands them to the listener; null when the asset can't
 * be read. The descriptor is closed afterwards.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackMetadataListener listener;

    public AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. The task owns it and closes it whichever way reading
        // ends.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadataListener.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            StreamMetadataTask.release(retriever);

            try {
                afd.close();
            } catch (IOException e) {
                // Already unusable; nothing to do.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Runs on the main thread; tags may be null.
        listener.onTags(tags);
    }
}
