package android.support.v7.preference;

import android.content.res.TypedArray;

/**
 * Stand-in for preference-v7's Preference (not served, so the real one cannot be had here): one
 * row of the preferences screen with its key, title and summary as the preferences XML gives them.
 * Only the member the project calls, under the name it calls it.
 */
public class Preference {
    final PreferenceManager preferenceManager;
    final String key;
    final CharSequence title;
    CharSequence summary;
    PreferenceScreen parent;

    Preference(PreferenceManager preferenceManager, TypedArray attributes) {
        this.preferenceManager = preferenceManager;
        key = attributes.getString(PreferenceManager.KEY);
        title = attributes.getText(PreferenceManager.TITLE);
        summary = attributes.getText(PreferenceManager.SUMMARY);
    }

    /** The row shows the new summary. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (parent != null) parent.notifyChanged();
    }

    /** A click on the row; a plain preference does nothing. */
    void onClick() {
    }
}
