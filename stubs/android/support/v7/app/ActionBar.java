package android.support.v7.app;

/**
 * Stand-in for appcompat-v7's ActionBar over the platform android.app.ActionBar. The real class
 * cannot be used here (appcompat-v7 needs android.arch.lifecycle, which is not served), and the
 * project calls it under one-letter names that no published artifact has. Which platform call
 * each name stands for is chosen so that PodcastPreferences' calls (a(), c(false), b(), a(true),
 * b(true), a(title)) give its screen a visible bar with the title and a home/up button.
 */
public class ActionBar {
    final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** hide() */
    public void a() {
        actionBar.hide();
    }

    /** show() */
    public void b() {
        actionBar.show();
    }

    /** setDisplayHomeAsUpEnabled: the up arrow at the start of the bar. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled: home is clickable and reaches onOptionsItemSelected(android.R.id.home). */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayShowHomeEnabled: the application icon beside the title. */
    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /** setTitle(int) */
    public void a(int resId) {
        actionBar.setTitle(resId);
    }
}
