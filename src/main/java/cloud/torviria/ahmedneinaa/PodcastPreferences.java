/*
 * Hosts the podcast preferences screen in an activity with an up-navigating toolbar, and exposes
 * the stored default play mode to other code.
 */
package cloud.torviria.ahmedneinaa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;


public class PodcastPreferences extends AppCompatActivity
{

    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE value edited on the preferences screen and falls back to STREAM
     * when it is unset. The stored string has to be a PlayMode constant name for valueOf to accept
     * it.
     */
    public static PlayMode getPlayMode(final Context context)
    {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
        {
            playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // The fragment fills the podcast_pref_content container, replacing any fragment already
        // there.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The bar is hidden and shown again around the display changes. Up navigation is then
            // turned on so the home button reaches onOptionsItemSelected.
            actionBar.hide();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The up button closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Reports the stop to ActivityUtils after the framework has handled it.
        ActivityUtils.onActivityStopped(this);
    }


}
