package cloud.torviria.ahmedneinaa;

import android.content.Context;

/**
 * Names of the parent activities listed in R.array.activity_000_classes.
 */
public class ParentActivityNames {

    /**
     * The entry at index (a class name relative to the package), or "" for an index outside
     * the list, such as -1 when no parent was found.
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);

        // The bounds check turns -1 or any other out-of-range index into "" instead of throwing
        // ArrayIndexOutOfBoundsException.
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
