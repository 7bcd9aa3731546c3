package android.support.v7.preference;

import android.content.res.TypedArray;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for preference-v7's PreferenceScreen (not served, so the real one cannot be had here):
 * the root of the preferences XML, holding its preferences in order. Only the members the project
 * calls, under the names it calls them.
 */
public class PreferenceScreen extends Preference {
    final List<Preference> preferences = new ArrayList<>();
    /** The list rows the screen is shown in, while bound. */
    BaseAdapter adapter;

    PreferenceScreen(PreferenceManager preferenceManager, TypedArray attributes) {
        super(preferenceManager, attributes);
    }

    void add(Preference preference) {
        preference.parent = this;
        preferences.add(preference);
    }

    /** The preference with this key, or null. */
    public Preference findPreference(CharSequence key) {
        // Only direct children are searched, unlike preference-v7, which also searches nested
        // groups.
        for (Preference preference : preferences) {
            if (TextUtils.equals(key, preference.key)) return preference;
        }
        return null;
    }

    /** The screen no longer refreshes the rows it was shown in. */
    public void onDetached() {
        adapter = null;
    }

    void notifyChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
