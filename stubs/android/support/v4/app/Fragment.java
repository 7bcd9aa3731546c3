package android.support.v4.app;

/**
 * Stand-in for support-fragment's Fragment: the platform android.app.Fragment, which hosts the
 * preference fragment's stand-in. The real class cannot be used here: support-fragment needs
 * android.arch.lifecycle, which is not served.
 */
@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
