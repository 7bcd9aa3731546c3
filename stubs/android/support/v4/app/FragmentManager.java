package android.support.v4.app;

/**
 * Stand-in for support-fragment's FragmentManager over the activity's platform
 * android.app.FragmentManager. The real class cannot be used here: support-fragment needs
 * android.arch.lifecycle, which is not served.
 */
@SuppressWarnings("deprecation")
public class FragmentManager {
    private final android.app.FragmentManager fragmentManager;

    public FragmentManager(android.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fragmentManager.beginTransaction());
    }
}
