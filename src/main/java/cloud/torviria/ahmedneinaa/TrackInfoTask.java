package cloud.torviria.ahmedneinaa;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups (MetadataTask, StreamMetadataTask, AssetMetadataTask),
 * so the list can keep the running one in one field and cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
