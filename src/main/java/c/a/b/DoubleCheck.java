/*
 * Caches the result of a wrapped Provider so its delegate is called at most once, and every later
 * get from any thread returns that value. The two static factories avoid wrapping a delegate that
 * already caches. get reads the volatile instance without locking first. Only while instance still
 * holds the sentinel does get lock, check again and call the delegate. After the value is stored
 * the delegate reference is dropped, so only the cached value stays reachable.
 */
package c.a.b;

import dagger.Lazy;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DoubleCheck<T> implements Provider<T>, Lazy<T> {
    /**
     * Private sentinel meaning "not computed yet". Because it is not null, a delegate that returns
     * null still has its result cached.
     */
    private static final Object UNINITIALIZED = new Object();
    /**
     * Set in the constructor, then read and cleared only inside the synchronized block of get.
     */
    private volatile Provider<T> provider;
    private volatile Object instance = UNINITIALIZED;

    private DoubleCheck(Provider<T> provider) {
        this.provider = provider;
    }

    /**
     * A delegate that already is a Lazy comes back as it is. A null delegate fails the instanceof
     * test and is then refused by checkNotNull.
     */
    public static <P extends Provider<T>, T> Lazy<T> lazy(P delegate) {
        if (delegate instanceof Lazy) {
            return (Lazy<T>) delegate;
        }
        return new DoubleCheck<>(Preconditions.checkNotNull(delegate));
    }

    /**
     * Unlike lazy, the null check runs first, and only a DoubleCheck passes through unchanged. Any
     * other Provider, even one that also implements Lazy, gets a new caching wrapper.
     */
    public static <P extends Provider<T>, T> Provider<T> provider(P delegate) {
        Preconditions.checkNotNull(delegate);
        return delegate instanceof DoubleCheck ? delegate : new DoubleCheck<T>(delegate);
    }

    @Override
    public T get() {
        // A single volatile read; once a value is cached, get returns it with no locking.
        Object localInstance = this.instance;
        // double-checked locking: the delegate is asked once, then released
        if (localInstance == UNINITIALIZED) {
            synchronized (this) {
                // Read again under the lock, because another thread may have stored a value
                // between the first check and entering the monitor.
                localInstance = this.instance;
                if (localInstance == UNINITIALIZED) {
                    // If the delegate throws, instance keeps the sentinel and provider stays set,
                    // so the next get asks the delegate again.
                    localInstance = this.provider.get();
                    Object currentInstance = this.instance;
                    // A reentrant call from inside this.provider.get() may already have stored a value.
                    // That value must be the same object, or the call fails.
                    if (!(currentInstance == UNINITIALIZED || currentInstance == localInstance)) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + localInstance + ". This is likely due to a circular dependency.");
                    }
                    this.instance = localInstance;
                    // Once instance holds a value, provider is never read again, so the delegate is released.
                    this.provider = null;
                }
            }
        }
        // Unchecked cast; a cached null comes back as null.
        return (T) localInstance;
    }
}
