package cloud.torviria.ahmedneinaa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given Runnable on the main thread about twice a second, from start() until stop().
 */
public class TitleBlinker {
    private static final long BLINK_INTERVAL_MILLIS = 500L;

    /**
     * Bound to the main looper, so toggle always runs on the main thread, whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;

    /**
     * Each tick posts itself again, so the loop runs until stop() removes the pending tick. The
     * first toggle comes one interval after start().
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    public TitleBlinker(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * A second start() while blinking restarts the interval instead of adding another loop.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
