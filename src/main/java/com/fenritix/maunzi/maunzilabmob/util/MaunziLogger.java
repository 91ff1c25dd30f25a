/*
 * Static wrappers over android.util.Log that drop every message while debugEnabled is false. Calls
 * without a tag use AppLog.
 */
package com.fenritix.maunzi.maunzilabmob.util;

import android.util.Log;

public class MaunziLogger {

    /**
     * Defaults to false, so nothing is logged until it is set. Callers still build their message
     * strings either way.
     */
    public static boolean debugEnabled = false;

    public static final void logDebug(String message) {
        if (debugEnabled) {
            // The tagged method checks the flag again, so it stays gated when called directly as
            // well.
            logDebugWithTag("AppLog", message);
        }
    }

    public static final void logDebugWithTag(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static final void logException(Exception exception) {
        if (debugEnabled) {
            // The exception's stack trace is logged under the fixed message logException.
            Log.e("AppLog", "logException", exception);
        }
    }

    public static final void logError(String message) {
        if (debugEnabled) {
            logErrorWithTag("AppLog", message);
        }
    }

    public static final void logErrorWithTag(String tag, String message) {
        if (debugEnabled) {
            Log.e(tag, message);
        }
    }

}
