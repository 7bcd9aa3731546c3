/*
 * Abstract content provider base holding one per-thread Boolean, inTransaction.
 */
package cloud.torviria.ahmedneinaa;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
