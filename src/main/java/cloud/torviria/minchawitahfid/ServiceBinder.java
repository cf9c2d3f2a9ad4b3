/*
 * Wraps a service in a binder that refers to it only weakly, so a client holding the binder does
 * not keep the service from being collected.
 */
package cloud.torviria.minchawitahfid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service is gone, and every caller must allow for that.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
