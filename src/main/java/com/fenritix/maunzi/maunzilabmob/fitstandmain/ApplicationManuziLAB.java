/*
 * Sets up process-wide state at startup: onCreate publishes the instance in the static application
 * field, builds the shared BleManager and installs a global RxJava error hook. getSession creates
 * a TaskExecutor on first call and then always returns that one, and the screen size is measured
 * once and cached.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilabmob.util.BleManager;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

public class ApplicationManuziLAB extends Application {

    public static ApplicationManuziLAB application;
    private static TaskExecutor session;
    public static TaskExecutor getSession() { if(null == session) initSession(); return session; }
    public static void initSession() { if(session == null) { session = new TaskExecutor(); } }

    private Point screenSize;
    public int getScreenHeight() { initScreenSize(); return screenSize.y; }
    public void initScreenSize() { if(screenSize==null) { screenSize = new Point();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getRealSize, available from API 17, includes the system bars; older versions fall back
        // to getSize, which leaves them out.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSize);
        } else { display.getSize(screenSize); }

    }

    }

    public static BleManager bleManager;

    //app permissions check
    public boolean hasLocationPermission() {
        // Below API 23 permissions are granted at install time, so the check short-circuits to
        // true.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        application = this;

        // Must follow the assignment above, because it passes the static field, which is null
        // until then.
        bleManager = new BleManager((application));

        // global handler for errors RxJava could not deliver
        RxJavaPlugins.setErrorHandler(throwable -> {
            // RxJava wraps errors that no subscriber could receive; unwrapping lets the checks
            // below see the real type.
            if (throwable instanceof UndeliverableException) { throwable = throwable.getCause(); }

            // These types go to the thread's uncaught handler, just as a crash would; any other
            // error is only logged.
            if (throwable instanceof NullPointerException || throwable instanceof IllegalArgumentException) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            } else if (throwable instanceof IllegalStateException) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            } else {
                MaunziLogger.logErrorWithTag("RxJava_HOOK", "Undeliverable exception received, not sure what to do " + throwable.getMessage());
            }
        });

        MaunziLogger.debugEnabled = true;

    }

}
