package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for appcompat-v7's AppCompatActivity, built on the platform Activity. The real class
 * cannot be used here: appcompat-v7 and support-fragment need android.arch.lifecycle, which is not
 * served. Only the members the project calls are here.
 */
public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    /** The toolbar becomes the platform action bar of this window. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The platform action bar (the toolbar's after setSupportActionBar), or null without one. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.actionBar != actionBar) {
            supportActionBar = new ActionBar(actionBar);
        }
        return supportActionBar;
    }

    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on every call, unlike the support library, which returns the same manager.
        return new FragmentManager(getFragmentManager());
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** The platform retains what onRetainCustomNonConfigurationInstance returns. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
