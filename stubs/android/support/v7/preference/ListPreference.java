package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;

/**
 * Stand-in for preference-v7's ListPreference (not served, so the real one cannot be had here):
 * a click shows its entries in a single-choice dialog, and the chosen entry's value is stored
 * under its key in the default SharedPreferences. Only the member the project calls, under the
 * name it calls it.
 */
public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(PreferenceManager preferenceManager, TypedArray attributes) {
        super(preferenceManager, attributes);
        entries = attributes.getTextArray(PreferenceManager.ENTRIES);
        entryValues = attributes.getTextArray(PreferenceManager.ENTRY_VALUES);
        defaultValue = attributes.getString(PreferenceManager.DEFAULT_VALUE);
    }

    /** Index of the stored value (the default value while none is stored), -1 if none matches. */
    private int valueIndex() {
        String value = preferenceManager.getSharedPreferences().getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) return i;
        }
        return -1;
    }

    /** The label of the stored value, or null. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(preferenceManager.context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes straight to SharedPreferences without calling the change
                        // listener, which preference-v7 calls before storing.
                        preferenceManager.getSharedPreferences().edit()
                                .putString(key, entryValues[which].toString())
                                .apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
