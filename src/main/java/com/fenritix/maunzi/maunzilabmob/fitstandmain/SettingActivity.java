/*
 * The settings screen: it applies the custom font to the whole window, shows a toolbar with an up
 * arrow and an app bar that cannot be dragged, and opens the language screen from either the
 * language button or its row. The back key is ignored, so up navigation is the only way out. The
 * current language name is refreshed in onResume, so it changes after returning from the language
 * screen.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.fenritix.maunzi.maunzilabmob.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Locale;

public class SettingActivity extends BaseActivity {

    Toolbar toolbar;
    ImageButton langButton;
    TextView langText;
    /**
     * Used for both the button and its surrounding row, so a tap on either opens
     * LangSettingActivity.
     */
    private class LangClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, LangSettingActivity.class);
            startActivity(intent);
        }
    }

    AppBarLayout appBar;

    @Override
    public boolean onSupportNavigateUp(){
        finish();

        return super.onSupportNavigateUp();
    }

    /**
     * Empty on purpose. The hardware back key does nothing, so the screen only closes through the
     * finish() in onSupportNavigateUp().
     */
    @Override
    public void onBackPressed() {
        // 뒤로 가기 버튼은 무시한다
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Runs after setContentView, so that the inflated views get the font.
        setCustomFont((ViewGroup) getWindow().getDecorView());
        /* toolbar 및 actionbar */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        langButton = (ImageButton) findViewById(R.id.btn_lang_setting);
        langText = (TextView) findViewById(R.id.txt_set_lang);
        langButton.setOnClickListener(new LangClickListener());
        // The row gets its own listener instance, so the whole row can be tapped and not only the
        // button.
        findViewById(R.id.li_lang_setting).setOnClickListener(new LangClickListener());

        appBar  =  (AppBarLayout)  findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // The title is cleared and the up arrow enabled only when the toolbar was installed as the
        // action bar.
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");

            // 앱바를 드래그할 수 없도록 한다
            if(appBar.getLayoutParams()!=null){
                // The cast requires the app bar's parent to be a CoordinatorLayout; the new
                // Behavior refuses drags, so the bar cannot be collapsed by dragging it.
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
                AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                layoutParams.setBehavior(behavior);
            }


        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the JVM default locale that BaseActivity.applyLocale sets, so the label matches
        // the language chosen on the other screen.
        langText.setText(Locale.getDefault().getDisplayName());
    }
}
