/*
 * Holds one activity and a timestamp that starts at zero.
 */
package com.fenritix.maunzi.maunzilabmob.util;

import android.app.Activity;

public class ActivityRef {

    private Activity activity;
    private long timestamp = 0;

    public ActivityRef(Activity activity) {
        this.activity = activity;
    }

}
