/*
 * Closes or restarts one activity when one of two app broadcasts arrives: the restart action calls
 * the activity's requestRecreate and the finish action calls its finish. The owner must call
 * register to start receiving and unregister to stop, and both go through the same activity, so
 * each register needs a matching unregister on that activity.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

public class AppEventReceiver extends BroadcastReceiver {

    protected BaseActivity activity;
    protected IntentFilter filter;

    public AppEventReceiver(BaseActivity activity) {
        this.activity = activity;
        // The filter is built once here and reused by every register call.
        this.filter = new IntentFilter();

        filter.addAction("com.fenritix.baselib.restart");
        filter.addAction("com.golerabbit.baselib.finish");
    }

    public void register() {
        activity.registerReceiver(this, filter);
    }

    public void unregister() {
        activity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the two actions in the filter are handled; any other action falls through both
        // branches and does nothing.
        if (intent.getAction().equals("com.fenritix.baselib.restart")) {

            MaunziLogger.logDebugWithTag("onReceiveStart", activity.toString());
            activity.requestRecreate();

        } else if (intent.getAction().equals("com.golerabbit.baselib.finish")) {

            MaunziLogger.logDebugWithTag("onReceiveFinish", activity.toString());
            activity.finish();

        }
    }

}
