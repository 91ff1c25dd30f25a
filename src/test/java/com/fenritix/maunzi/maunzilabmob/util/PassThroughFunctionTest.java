/*
 * Checks that PassThroughFunction.INSTANCE, used as an Observable converter, returns the very same
 * stream, that this stream still maps normally, and that applying it to null throws
 * NullPointerException.
 */
package com.fenritix.maunzi.maunzilabmob.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import io.reactivex.Observable;
import org.junit.Test;

public class PassThroughFunctionTest {

    @SuppressWarnings("unchecked")
    @Test
    public void handsStreamOnUnchangedAndRefusesNull() {
        Observable<Integer> source = Observable.just(1, 2, 3);
        Object out = source.to(PassThroughFunction.INSTANCE);
        assertSame(source, out);
        ((Observable<Integer>) out).map(i -> i * 10).test().assertResult(10, 20, 30);

        assertThrows(NullPointerException.class, () -> PassThroughFunction.INSTANCE.apply(null));
    }
}
