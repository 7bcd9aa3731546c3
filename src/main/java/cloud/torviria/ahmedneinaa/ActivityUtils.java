package cloud.torviria.ahmedneinaa;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad calls the activities make. There is no ad network here: the ad layout is
 * left as it is, no interstitial is shown, and startWithAd runs its Runnable at once. With no ad
 * session there is nothing to pause or resume either.
 */
public class ActivityUtils {

    public static void loadAds(Activity activity, LinearLayout contentAdLayout) {
        // No ad network: contentAdLayout stays as the layout defines it.
    }

    /**
     * The action runs on the caller's thread before startWithAd returns, so callers must not count
     * on it running later.
     */
    public static void startWithAd(Context context, Runnable action) {
        // No interstitial to show first.
        action.run();
    }

    public static void onActivityStopped(Activity activity) {
        // No ad session to pause.
    }

    public static void resume() {
        // No ad session to resume.
    }
}
