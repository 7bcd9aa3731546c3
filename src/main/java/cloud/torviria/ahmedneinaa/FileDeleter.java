package cloud.torviria.ahmedneinaa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread and reports on the main thread
 * whether the file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted (boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter (DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground (String... paths) {
        // Only the first path is used, and execute needs at least one.
        File file = new File (paths[0]);
        // delete() also returns false for a missing file; the exists check makes an already
        // deleted file count as success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute (Boolean success) {
        callback.onDeleted (success);
    }
}
