package cloud.torviria.ahmedneinaa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound service to its clients. The service is held weakly, so a
 * binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check it before each
     * use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
