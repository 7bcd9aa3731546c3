package android.support.v4.app;

/**
 * Stand-in for support-fragment's FragmentTransaction over a platform
 * android.app.FragmentTransaction. The real class cannot be used here: support-fragment needs
 * android.arch.lifecycle, which is not served.
 */
@SuppressWarnings("deprecation")
public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
