/*
 * Holds a context and an intent until run() is called, so the launch can be passed around as a
 * Runnable; ActivityUtils.startWithAd runs it immediately.
 */
package cloud.torviria.ahmedneinaa;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run; handed to ActivityUtils.startWithAd.
 */
public class ActivityLaunchRunnable implements Runnable {
    private final Context context;
    private final Intent intent;

    public ActivityLaunchRunnable(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
