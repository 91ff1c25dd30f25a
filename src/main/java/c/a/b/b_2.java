package c.a.b;

public final class b_2<T> implements javax.inject.Provider<T>, dagger.Lazy<T> {
    /**
     * Private sentinel meaning "not computed yet". Because it is not null, a delegate that returns
     * null still has its result cached.
     */
    private static final Object a = new Object();
    private volatile javax.inject.Provider<T> b;
    private volatile Object c_4 = a;

    private b_2(javax.inject.Provider<T> pProvider) {
        this.b = pProvider;
    }

    public static <P extends javax.inject.Provider<T>, T> dagger.Lazy<T> a(P pProvider) {
        if (pProvider instanceof dagger.Lazy) {
            return (dagger.Lazy<T>) pProvider;
        }
        return new b_2<>(dagger.internal.Preconditions.checkNotNull(pProvider));
    }

    public static <P extends javax.inject.Provider<T>, T> javax.inject.Provider<T> b(P pProvider) {
        dagger.internal.Preconditions.checkNotNull(pProvider);
        return pProvider instanceof b_2 ? pProvider : new b_2<T>(pProvider);
    }

    @Override
    public T get() {
        Object localInstance = this.c_4;
        // double-checked locking: the delegate is asked once, then released
        if (localInstance == a) {
            synchronized (this) {
                localInstance = this.c_4;
                if (localInstance == a) {
                    localInstance = this.b.get();
                    Object currentInstance = this.c_4;
                    // A reentrant call from inside this.b.get() may already have stored a value.
                    // That value must be the same object, or the call fails.
                    if (!(currentInstance == a || currentInstance == localInstance)) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + localInstance + ". This is likely due to a circular dependency.");
                    }
                    this.c_4 = localInstance;
                    // Once c_4 holds a value, b is never read again, so the delegate is released.
                    this.b = null;
                }
            }
        }
        return (T) localInstance;
    }
}
