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

    @Override
    public final void a()
    {
        // The preference manager exists only after super.onCreate, so calling this earlier fails
        // fast.
        if (this.a == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        d_3 = R.xml.podcast_preferences;
        PreferenceScreen screen = this.a.a(d_3, b());
        PreferenceManager preferenceManager = this.a;
        boolean screenChanged = false;
        // The old screen is detached only when a different one replaces it, so reinflating the
        // same screen leaves it bound.
        if (screen != preferenceManager.c)
        {
            if (preferenceManager.c != null)
            {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        }
        if ((screenChanged) && screen != null)
        {
            b = true;
            // Message 1 is posted at most once at a time, so repeated screen changes don't pile up
            // binds.
            if (c && !e.hasMessages(1))
            {
                e.obtainMessage(1).sendToTarget();
            }
        }
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            // Unregistering on pause pairs with registering in onResume, so changes are not
            // handled while hidden.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The summary is refreshed on resume because changes made while paused produced no
        // callback.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
    {
        Preference preference = a(key);
        // Only list preferences get their summary updated from the chosen entry. Other keys are
        // ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
