package android.support.v7.app;

/**
 * Stand-in for appcompat-v7's ActionBar over the platform android.app.ActionBar. The real class
 * cannot be used here (appcompat-v7 needs android.arch.lifecycle, which is not served). Only the
 * members PodcastPreferences calls.
 */
public class ActionBar {
    final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void hide() {
        actionBar.hide();
    }

    public void show() {
        actionBar.show();
    }

    /** The up arrow at the start of the bar. */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Home is clickable and reaches onOptionsItemSelected(android.R.id.home). */
    public void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** The application icon beside the title. */
    public void setDisplayShowHomeEnabled(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setTitle(int resId) {
        actionBar.setTitle(resId);
    }
}
