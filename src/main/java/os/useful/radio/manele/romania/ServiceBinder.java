package os.useful.radio.manele.romania;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients; the weak reference keeps a client's binder from holding the service
 * alive after it is destroyed.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Clients must check serviceRef.get() for null, since the service may already be
        // collected.
        serviceRef = new WeakReference<>(service);
    }
}
