package cloud.torviria.ahmedneinaa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the device's ConnectivityManager whether a network is connected. Its callers pass no
 * Context, so AudioCacheService hands it the application context in onCreate; until then it
 * answers false.
 */
public class ConnectivityChecker {
    private static Context context;

    static void init (Context context) {
        // The application context lives as long as the process, so this static field keeps no
        // service or activity alive.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected () {
        if (context == null)
            return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return (info != null) && info.isConnected();
    }
}
