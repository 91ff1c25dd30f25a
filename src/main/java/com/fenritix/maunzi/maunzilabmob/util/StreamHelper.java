/*
 * Only static members, and the private constructor prevents instances. prepare throws with the
 * message "source is null" at the call site, before the caller can compose or subscribe to the
 * stream.
 */
package com.fenritix.maunzi.maunzilabmob.util;

import io.reactivex.Observable;

/**
 * Checks for the Rx streams handed through PassThroughFunction.
 */
public final class StreamHelper {

    private StreamHelper() {
    }

    /**
     * Refuses a null stream with NullPointerException and returns the stream unchanged.
     */
    public static <T> Observable<T> prepare(Observable<T> source) {
        if (source == null) {
            throw new NullPointerException("source is null");
        }
        return source;
    }
}
