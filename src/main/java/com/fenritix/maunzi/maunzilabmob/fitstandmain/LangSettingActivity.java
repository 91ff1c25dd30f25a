/*
 * Lets the user pick English, Korean or Japanese for the app. On open, initLanguageSelection
 * highlights the row matching the device language and shows the title and buttons in it. Tapping a
 * row moves the highlight, relabels those views through previewLocale and records the code in
 * selectedLanguage. Confirm or the back button passes that code to saveLocale and closes; cancel
 * closes without saving.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.Locale;

public class LangSettingActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout relEnglish;
    private RelativeLayout relKorean;
    private RelativeLayout relJapanese;
    private TextView mTextTittle;
    private Button okbtn;
    private Button cancelBtn;
    /**
     * Holds a two-letter code such as "ko"; it starts empty and is filled by initLanguageSelection
     * during onCreate.
     */
    private String selectedLanguage = "";
    Locale currentLocal;

    /**
     * Looks up strings in the Resources that createLocalizedResources returns for the locale and
     * applies them only to the title and the two buttons.
     */
    private void previewLocale(Locale locale) {
        final Resources localizedResources = createLocalizedResources(this, locale);
        mTextTittle.setText(localizedResources.getText(R.string.language));
        okbtn.setText(localizedResources.getText(R.string.confirm));
        cancelBtn.setText(localizedResources.getText(R.string.cancel));
    }

    public void initLanguageSelection() {
        // Clears every row first, so only the matched row ends up with the bg_lang_flag highlight.
        relEnglish.setBackgroundResource(R.color.bg_project_icon);
        relKorean.setBackgroundResource(R.color.bg_project_icon);
        relJapanese.setBackgroundResource(R.color.bg_project_icon);

        MaunziLogger.logDebug("Locale.getDefault().getLanguage():"+Locale.getDefault().getLanguage());
        String defaultLanguage = Locale.getDefault().getLanguage();

        // Compares language codes only and ignores the country, so a device set to "ko" in any
        // region picks Korean, and "fr" lands in the English branch.
        if (defaultLanguage.equalsIgnoreCase(Locale.KOREA.getLanguage())) {
            relKorean.setSelected(true);
            previewLocale(Locale.KOREA);
            relKorean.setBackgroundResource(R.drawable.bg_lang_flag);
        } else if (defaultLanguage.equalsIgnoreCase(Locale.JAPAN.getLanguage())) {
            relJapanese.setSelected(true);
            previewLocale(Locale.JAPAN);
            relJapanese.setBackgroundResource(R.drawable.bg_lang_flag);
        } else {
            relEnglish.setSelected(true);
            previewLocale(Locale.ENGLISH);
            relEnglish.setBackgroundResource(R.drawable.bg_lang_flag);
            defaultLanguage = Locale.ENGLISH.getLanguage();
        }
        // This stores the highlighted language's code. On a German device it is "en".
        selectedLanguage = defaultLanguage;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {

        // Resets all rows on every click, including button clicks; for a row tap, the matching
        // case below reapplies the highlight.
        relEnglish.setBackgroundResource(R.color.bg_project_icon);
        relKorean.setBackgroundResource(R.color.bg_project_icon);
        relJapanese.setBackgroundResource(R.color.bg_project_icon);

        switch (v.getId()) {
            // The on-screen back button saves just like confirm. For example, tapping the Japanese
            // row and then back saves "ja".
            case R.id.btn_back:
            case R.id.btn_confirm:
                // Saves the language code in selectedLanguage, not currentLocal.
                saveLocale(selectedLanguage);
                finish();
                break;

            // Nothing is passed to saveLocale here, even if a row was tapped first.
            case R.id.btn_cancel:
                finish();
                break;

            case R.id.rel_en:
                relEnglish.setBackgroundResource(R.drawable.bg_lang_flag);
                currentLocal = Locale.ENGLISH;
                previewLocale(currentLocal);
                selectedLanguage = Locale.ENGLISH.getLanguage();

                break;

            case R.id.rel_ko:
                relKorean.setBackgroundResource(R.drawable.bg_lang_flag);
                previewLocale(Locale.KOREA);
                selectedLanguage = Locale.KOREA.getLanguage();
                currentLocal = Locale.KOREA;

                break;

            case R.id.rel_jp:
                relJapanese.setBackgroundResource(R.drawable.bg_lang_flag);
                previewLocale(Locale.JAPAN);
                selectedLanguage = Locale.JAPAN.getLanguage();
                currentLocal = Locale.JAPAN;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang_setting);
        setCustomFont((ViewGroup) getWindow().getDecorView());

        relEnglish = (RelativeLayout) findViewById(R.id.rel_en);
        relKorean = (RelativeLayout) findViewById(R.id.rel_ko);
        relJapanese = (RelativeLayout) findViewById(R.id.rel_jp);

        relEnglish.setOnClickListener(this);
        relKorean.setOnClickListener(this);
        relJapanese.setOnClickListener(this);
        mTextTittle = (TextView) findViewById(R.id.setting_title);

        cancelBtn = (Button) findViewById(R.id.btn_cancel);
        okbtn = (Button) findViewById(R.id.btn_confirm);
        findViewById(R.id.btn_back).setOnClickListener(this);

        cancelBtn.setOnClickListener(this);

        okbtn.setOnClickListener(this);

        // Must come last, because it uses the row and button fields, which are null until the
        // findViewById calls above.
        initLanguageSelection();
    }
}
