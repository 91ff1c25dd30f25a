/*
 * A shared base for this app's activities that sets up locale, fullscreen UI, the BLE manager
 * reference, a registered AppEventReceiver, keyboard tracking, a one-shot layout-ready callback
 * and the Anton font during onCreate. Subclasses call super.onCreate first and then
 * setContentView, so the locale is applied before their layout is inflated. Language changes go
 * through the "locale" preference: saveLocale writes it, and applyLocale reads it in onCreate and
 * again on each configuration change. Keyboard state lives in static fields, so the last known
 * height and visibility carry over from one activity to the next.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.BleManager;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.Locale;

public abstract class BaseActivity extends  androidx.appcompat.app.AppCompatActivity {
    /**
     * Static, so keyboard state is shared by all activities. maxVisibleBottom belongs to each
     * activity, whose own window it measures, and only ever grows.
     */
    private static int keyboardHeight;
    /**
     * Last visible-frame bottom handled; a layout pass that reports the same bottom is skipped, so
     * showKeyboard or hideKeyboard runs only once per change.
     */
    private static int lastVisibleBottom;
    private static boolean keyboardVisible;
    private int maxVisibleBottom;

    /**
     * Set to this in onCreate just before applyLocale, which reads its resources; it is null
     * before onCreate.
     */
    private Context baseContext;

    /**
     * Loaded at the end of onCreate and used by applyFontTo; before that, applyFontTo would pass
     * null to setTypeface.
     */
    private  Typeface fontTypeface;

    protected AppEventReceiver lifecycleHelper;

    /**
     * Read and cleared in onStart, so a recreate asked for while the activity is in the background
     * happens when it next becomes visible.
     */
    protected boolean recreatePending = false;

    protected static BleManager bleManager;
    protected ApplicationManuziLAB app;
    protected InputMethodManager inputManager;

    /**
     * Passed to requestPermissions, so the grant result comes back to onRequestPermissionsResult
     * with this code.
     */
    public int requestCode = 6677;
    /**
     * Does nothing below API 29. Otherwise it shows a one-button dialog if fine location is not
     * yet granted, and that button triggers the permission request.
     */
    public void checkBackgroundLocation(Activity activity) {
        final int SDK_INT = Build.VERSION.SDK_INT;
        MaunziLogger.logDebug("bgLocationChk SDK_INT:" + SDK_INT + ", R:" + Build.VERSION_CODES.R);
        if (SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        String[] bgPers = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };

        for (int i = 0; i < 2; i++) {
            MaunziLogger.logDebug("bgPers[" + i + "]:" + bgPers[i]);
        }
        // Routes the dialog's button index to onBackgroundLocationChoice together with the
        // permission array.
        DialogInterface.OnClickListener buttonListener = (dialog, which) -> onBackgroundLocationChoice(bgPers, dialog, which);

        String REQ_MSG;
        // API 29 gets one message string and every later level gets the other.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            REQ_MSG = getResources().getString(R.string.background_location_req);
        } else {
            REQ_MSG = getResources().getString(R.string.background_location_req2);
        }

        // Only the first entry, fine location, decides whether the dialog appears.
        if (checkSelfPermission(bgPers[0]) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage(REQ_MSG)
                    .setPositiveButton("Yes", buttonListener)
                    .show();
        }
    }

    /**
     * Only BUTTON_POSITIVE acts, requesting both permissions under requestCode; the other cases
     * only log.
     */
    private void onBackgroundLocationChoice(String[] bgPers, DialogInterface dialog, int which) {
        switch (which){
            case AlertDialog.BUTTON_POSITIVE:
                MaunziLogger.logDebug("background location  POSITIVE222:"+bgPers);
                requestPermissions(bgPers, requestCode);
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                MaunziLogger.logDebug("background location  NEUTRAL");
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                MaunziLogger.logDebug("background location  NEGATIVE");
                break;
        }
    }



    /**
     * @return preference object
     */
    public SharedPreferences getPrefs(){
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }


    /**
     * create language resources
     */
    public Resources createLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copies the configuration so that setLocale does not change the live Configuration object
        // of the passed context; only the returned Resources use the new locale.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * 저장된 언어 설정(없으면 시스템 언어)을 자원에 적용한다.
     */
    public void applyLocale(){
        // A null preference means no language was saved, so the device's system locale is used;
        // otherwise the stored language code builds the Locale.
        String lang = getPrefs().getString("locale", null);
        Locale locale;
        if(lang == null){
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            locale = new Locale(lang);
        }
        // Changing the JVM default as well is what lets Locale.getDefault() elsewhere, such as the
        // settings screen label, show the chosen language.
        Locale.setDefault(locale);
        Resources resources = baseContext.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
    /**
     * Writes the language code asynchronously with apply(), then broadcasts the restart action so
     * receivers can rebuild their screens with the new locale.
     */
    public void saveLocale(String lang){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("locale", lang);
        editor.apply();
        sendRestartBroadcast();
    }

    /** requestRecreate
     * 다음 onStart 에서 액티비티를 다시 생성한다.
     */
    public void requestRecreate(){
        // Only sets the flag; the recreate itself happens in onStart.
        recreatePending = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset resources to the system locale, so the saved locale is
        // applied again.
        applyLocale();
    }

    /**
     * send restart broadcast
     */
    public void sendRestartBroadcast(){
        // Sends the implicit action string that the receivers registered for it pick up.
        Intent intent = new Intent("com.fenritix.baselib.restart");
        sendBroadcast(intent);
    }

    /**
     * 태스크를 종료한다. (API 21 미만에서는 액티비티만 종료)
     */
    public void finishTask() {
        // From API 21 this also removes the task from recents; on older levels only this activity
        // is closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else finish();

    }
    /**
     * activity in fullscreen mode
     */
    protected void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // ORs the flags into the current ones so other flags stay set; immersive-sticky lets a
        // swipe show the navigation bar briefly without leaving fullscreen.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }




    /**gps power check
     */
    public void checkGpsEnabled(){
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Checks only the GPS provider; if it is off, the dialog's Yes button opens the system
        // location settings screen.
        if (!enabled) {
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case AlertDialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(intent);
                            break;
                    }
                }
            };
            String GPS_REQ_MSG = getResources().getString(R.string.gps_on);
            new AlertDialog.Builder(BaseActivity.this)
                    .setMessage(GPS_REQ_MSG)
                    .setPositiveButton("Yes", buttonListener)
                    .show();
        }
    }


    /**
     * 폰트 적용을 위한 코드
     * 뷰 트리 전체에 Anton 폰트를 재귀적으로 적용한다.
     */
    public void setCustomFont(View v) {

        ViewGroup vg;
        // Recurses through every child of a ViewGroup and loads the font from assets again for
        // each text view it reaches.
        if (v instanceof ViewGroup){
            vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++){
                View child = vg.getChildAt(i);
                setCustomFont(child);
            }
        } else if (v instanceof TextView ){
            Typeface custom_font_anton = Typeface.createFromAsset(getAssets(),
                    "Anton-Regular.ttf");
            ((TextView) v).setTypeface(custom_font_anton);
        } else if (v instanceof Button){
            Typeface custom_font_anton = Typeface.createFromAsset(getAssets(),
                    "Anton-Regular.ttf");
            ((Button) v).setTypeface(custom_font_anton);
        } else if (v instanceof View ){
            // Reached for views that are neither groups nor text views; both casts then throw
            // ClassCastException, which is caught and logged, so the view stays unchanged.
            try {
                Typeface custom_font_anton = Typeface.createFromAsset(getAssets(),
                        "Anton-Regular.ttf");
                ((TextView) v).setTypeface(custom_font_anton);
            }catch(Exception e) {
                MaunziLogger.logDebugWithTag("에러:", e.getMessage());
            }
            try {
                Typeface custom_font_anton = Typeface.createFromAsset(getAssets(),
                        "Anton-Regular.ttf");
                ((Button) v).setTypeface(custom_font_anton);
            } catch(Exception e) {
                MaunziLogger.logDebugWithTag("에러:", e.getMessage());
            }
        }
    }
    /**
     * View 그룹을 재귀적으로 호출하여 setTypeFace()하기 (exceptViewId 그룹은 제외)
     */
    public void applyFontTo(View v, int exceptViewId){
        ViewGroup vg;
        // A ViewGroup whose id equals exceptViewId is not descended into, so its whole subtree
        // keeps its font; the group itself falls through to the final branch.
        if (v instanceof ViewGroup && v.getId() != exceptViewId){
            vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++){
                View child = vg.getChildAt(i);
                applyFontTo(child, exceptViewId);
            }
        }
        else if (v instanceof TextView ){
            ((TextView) v).setTypeface(fontTypeface);
        }
        else if (v instanceof Button){
            ((Button) v).setTypeface(fontTypeface);

        } else if (v instanceof View ){
            // For views that are not TextViews the casts throw, and the exception is logged rather
            // than propagated.
            try {
                ((TextView) v).setTypeface(fontTypeface);
            }catch(Exception e) {
                MaunziLogger.logDebugWithTag("에러:", e.getMessage());
            }
            try {
                ((Button) v).setTypeface(fontTypeface);
            }catch(Exception e) {
                MaunziLogger.logDebugWithTag("에러:", e.getMessage());

            }

        }
    }

    /**
     * 레이아웃이 준비되었을때 호출된다.
     * 하위에서 override 하여 호출한다.
     */
    protected void onLayoutReady(){
    }

    /**
     * 화면 표시 영역의 변화로 소프트 키보드의 표시 여부를 감시한다.
     */
    private void watchKeyboard(){
        final View decorView = getWindow().getDecorView();
        ViewTreeObserver observer = decorView.findViewById(android.R.id.content).getViewTreeObserver();
        // Runs on every layout pass. The visible frame's bottom shrinking below the largest bottom
        // seen is taken to mean the keyboard is open: with a maximum of 1920 and a current bottom
        // of 1200, keyboardHeight becomes 720.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                // Tracks the tallest frame seen, which stands for the keyboard-closed state of
                // this window.
                if(maxVisibleBottom < rect.bottom){
                    maxVisibleBottom = rect.bottom;
                }
                if(rect.bottom != lastVisibleBottom){
                    lastVisibleBottom = rect.bottom;
                    // Back at the maximum means the keyboard closed.
                    if(rect.bottom < maxVisibleBottom){
                        keyboardHeight = maxVisibleBottom - rect.bottom;
                        keyboardVisible = true;
                        showKeyboard();
                    } else {
                        keyboardVisible = false;
                        hideKeyboard();
                    }
                }

            }
        });
    }

    /**
     * 첫 레이아웃이 끝나면 한 번만 onLayoutReady()를 호출한다.
     */
    private void watchLayoutReady(){
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout(){
                        // remove previous listener
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener removes itself on its first callback, so onLayoutReady
                            // runs exactly once per activity.
                            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // fire callback
                        onLayoutReady();
                    }
                }
        );
    }

    /**
     * 포커스된 뷰에 소프트 키보드를 표시/숨김 한다.
      */
    public void showKeyboard() {
        // Acts only when a view has focus; otherwise nothing happens.
        View v = getCurrentFocus();
        if (v != null) inputManager.showSoftInput(v, 0);
    }

    public void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the application object is ApplicationManuziLAB; any other Application class
        // makes this cast throw.
        app = (ApplicationManuziLAB) getApplicationContext();

        baseContext = this;
        // Runs before any subclass setContentView, so layouts are inflated with the chosen locale.
        applyLocale();

        hideSystemUi();

        bleManager = null;
        // Each new activity refreshes the shared static reference from the application's instance.
        bleManager = ApplicationManuziLAB.bleManager;

        // Registered here and unregistered in onDestroy, so each activity instance holds exactly
        // one registration.
        lifecycleHelper = new AppEventReceiver(this);
        lifecycleHelper.register();

        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // inputManager must be set first, because the keyboard listener calls showKeyboard and
        // hideKeyboard, which use it.
        watchKeyboard();
        watchLayoutReady();
        this.fontTypeface = Typeface.createFromAsset(getAssets(), "Anton-Regular.ttf");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleHelper.unregister();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the flag after recreate() so the new start does not trigger another recreate.
        if(recreatePending){
            recreate();
            recreatePending = false;
        }
    }



}
