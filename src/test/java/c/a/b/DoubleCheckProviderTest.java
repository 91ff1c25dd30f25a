/*
 * Checks two behaviours of DoubleCheck. A delegate that returns null is still called only once. A
 * delegate that calls back into its own wrapper is accepted only when the inner call and the outer
 * call yield the same object.
 */
package c.a.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import dagger.Lazy;
import java.util.concurrent.atomic.AtomicInteger;
import javax.inject.Provider;
import org.junit.Test;

public class DoubleCheckProviderTest {

    @Test
    public void asksDelegateOnceAndCachesEvenNull() {
        AtomicInteger calls = new AtomicInteger();
        Lazy<Object> lazy = DoubleCheck.lazy(() -> { calls.incrementAndGet(); return null; });
        assertNull(lazy.get());
        assertNull(lazy.get());
        assertEquals(1, calls.get());
    }

    @Test
    public void recursiveCallMustReturnSameValue() {
        Object same = new Object();
        assertSame(same, reentrant(() -> same).get());
        // Object::new creates a fresh object on each call, so the inner and outer results differ
        // and get throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> reentrant(Object::new).get());
    }

    /** A wrapper whose delegate calls the wrapper once more from inside its first call. */
    @SuppressWarnings("unchecked")
    private static Provider<Object> reentrant(Provider<Object> values) {
        // The one-element array lets the lambda reach the wrapper before provider has returned it.
        // The counter limits the callback to the first call, so the recursion stops after one
        // level.
        Provider<?>[] self = new Provider<?>[1];
        AtomicInteger calls = new AtomicInteger();
        self[0] = DoubleCheck.provider(() -> {
            if (calls.incrementAndGet() == 1) self[0].get();
            return values.get();
        });
        return (Provider<Object>) self[0];
    }
}
