package cloud.torviria.ahmedneinaa;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's layout through the no-arg setContentView()
 * hook, then puts R.id.toolbar in the action bar's place when isToolbarEnabled(). A detail screen
 * whose parent is reachable shows the up arrow, and home finishes it.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Up navigation is offered only when the parent named by getParentClassNamesArray is an
     * activity of this app.
     */
    public static class ParentChecker
    {
        /** themeName names the look of the up navigation; any reachable parent counts. */
        public boolean isReachable(Activity activity, String themeName)
        {
            // activity must be an AndromoActivity, or the cast throws ClassCastException. Each
            // name is taken relative to the package: "Main" in package p is looked up as p.Main.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                try
                {
                    // Flags 0, because only existence matters. The first name found wins, so the
                    // array's order is its priority.
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, activity.getPackageName() + "." + name), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not an activity of this app: the next name is tried.
                }
            }
            // An empty array means no parent is reachable.
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the subclass's layout; called by onCreate before anything looks up a view. */
    protected abstract void setContentView();

    /** primary and accent of the toolbar's colour swatch; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int primary, int accent);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, since findViewById finds nothing without the
        // layout.
        setContentView();
        if (isToolbarEnabled())
        {
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getActionBar();
            // The up arrow needs both a detail screen and a reachable parent.
            // onOptionsItemSelected gates home on the same test, so change both together.
            if (actionBar != null && isDetailActivity() && isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // No swatch colour is computed here.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes this screen rather than starting the parent, so the screen below it on the
        // back stack shows.
        if (item.getItemId() == android.R.id.home && isDetailActivity() && isParentReachable())
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The base class adds no items of its own; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
    {
        return true;
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Hook for ads that load after the screen is up. There is no ad network here (ActivityUtils'
     * ad calls are stand-ins), so nothing fires it.
     */
    public void onDelayedAdLoad()
    {
    }
}
