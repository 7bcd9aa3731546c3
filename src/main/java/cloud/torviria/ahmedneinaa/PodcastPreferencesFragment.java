/*
 * Shows the podcast preferences from XML and keeps each list preference's summary showing its
 * chosen entry. The change listener is registered only while the fragment is resumed. The
 * play-mode summary is refreshed on every resume, so it matches values changed while the fragment
 * was paused.
 */
package cloud.torviria.ahmedneinaa;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    /**
     * Inflates the preference XML and installs it as the screen. When it differs from the current
     * screen, the old one is detached and a bind of the preferences is posted. Must run after
     * super.onCreate, since it needs preferenceManager.
     */
    @Override
    public final void onCreatePreferences()
    {
        if (preferenceManager == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = preferenceManager.inflateFromResource(R.xml.podcast_preferences, getPreferenceScreen());
        boolean screenChanged = false;
        if (screen != preferenceManager.preferenceScreen)
        {
            if (preferenceManager.preferenceScreen != null)
            {
                preferenceManager.preferenceScreen.onDetached();
            }
            preferenceManager.preferenceScreen = screen;
            screenChanged = true;
        }
        if ((screenChanged) && screen != null)
        {
            havePreferences = true;
            // The bind message is posted at most once at a time, so repeated screen changes don't
            // pile up binds.
            if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES))
            {
                handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
            }
        }
        // Kept for onResume, which sets its summary. The key matches the one getPlayMode reads.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            // Paired with the registration in onResume, so no updates arrive while paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Only list preferences get their summary refreshed; other kinds keep theirs.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
    {
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
