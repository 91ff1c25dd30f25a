/*
 * Drives the project list's gear into SettingActivity and on into LangSettingActivity.
 * ActivityController fields keep the list and settings screens, so a test can restart them the way
 * the system does when the user returns. The open helper takes the intent an activity started,
 * checks its target, stops the screen below and builds the new screen, mirroring a back stack.
 * Language choices are read back from the "locale" default preference and from the text and
 * configuration of the recreated screens.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.Screens;
import com.fenritix.maunzi.maunzilabmob.blockcoding.BlockCodingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The settings screen the project list's gear opens, and its language screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SettingActivityTest {

    /**
     * Kept for the whole test, so later steps can restart and resume these screens after they were
     * stopped.
     */
    ActivityController<ProjectListActivity> list;
    ActivityController<SettingActivity> settings;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String saved() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("locale", null);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the next screen an activity asked for and stops the one below it, as the host does. */
    static <T extends Activity> ActivityController<T> open(Activity from, ActivityController<?> below, Class<T> type) {
        // If nothing was started, next is null and the test fails at the line below.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Stopping the lower screen puts it where returning to it needs it, so that a later
        // restart() on its controller acts like navigating back.
        below.pause().stop();
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The project list, its gear tapped, and the settings screen on top. */
    void openSettings() {
        // The first-run notice is pre-accepted, so no dialog covers the list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("permission_chk_pop", true).commit();
        list = Robolectric.buildActivity(ProjectListActivity.class).setup();
        list.get().findViewById(R.id.btn_setting).performClick();
        settings = open(list.get(), list, SettingActivity.class);
    }

    LangSettingActivity openLanguage() {
        settings.get().findViewById(R.id.li_lang_setting).performClick();
        return open(settings.get(), settings, LangSettingActivity.class).get();
    }

    /** Taps the list's "+" and returns the new project's card. */
    ProjectView addProject() {
        list.get().findViewById(R.id.btn_project_add).performClick();
        idle();
        // The first project added is slot 0, so its card has id 110000.
        return list.get().findViewById(110000);
    }

    @Test
    public void gearOpensSettingsWithLanguageRowAndUpArrow() throws Exception {
        openSettings();
        SettingActivity s = settings.get();
        // The default language row reads English before any choice.
        assertTrue(text(s, R.id.txt_set_lang).startsWith("English"));
        Screens.save(s, "9-settings");
        s.findViewById(R.id.li_lang_setting).performClick();
        // Each call to getNextStartedActivity takes one intent off the queue, so this check and
        // the next see separate launches: one from the row and one from its button.
        assertEquals(LangSettingActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.btn_lang_setting).performClick();
        assertEquals(LangSettingActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        Toolbar bar = s.findViewById(R.id.toolbar);
        // The toolbar's up arrow is an ImageButton child, so clicking every ImageButton reaches it
        // without knowing its id.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        idle();
        assertTrue(s.isFinishing());
    }

    @Test
    public void languageConfirmRecreatesOpenScreensInThatLanguage() throws Exception {
        openSettings();
        SettingActivity oldSettings = settings.get();
        ProjectListActivity oldList = list.get();
        LangSettingActivity lang = openLanguage();
        assertEquals("Language", text(lang, R.id.setting_title));
        // Picking a language relabels this screen at once, before anything is confirmed.
        lang.findViewById(R.id.rel_jp).performClick();
        assertEquals("言語 確認 キャンセル", text(lang, R.id.setting_title) + " " + text(lang, R.id.btn_confirm) + " " + text(lang, R.id.btn_cancel));
        lang.findViewById(R.id.rel_en).performClick();
        assertEquals("Language Confirm Cancel", text(lang, R.id.setting_title) + " " + text(lang, R.id.btn_confirm) + " " + text(lang, R.id.btn_cancel));
        lang.findViewById(R.id.rel_ko).performClick();
        assertEquals("언어 확인 취소", text(lang, R.id.setting_title) + " " + text(lang, R.id.btn_confirm) + " " + text(lang, R.id.btn_cancel));
        Screens.save(lang, "10-language-ko");
        // Confirm stores the language code and finishes the language screen.
        lang.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals("ko", saved());
        assertTrue(lang.isFinishing());

        // Returning to settings makes it a new instance in Korean.
        settings.restart().resume();
        idle();
        assertNotSame(oldSettings, settings.get());
        assertEquals("한국어", text(settings.get(), R.id.txt_set_lang));
        assertEquals("언어", settings.get().getString(R.string.language));
        Screens.save(settings.get(), "10-settings-ko");
        // The list under it is recreated in the same way, and its configuration now carries the
        // Korean locale.
        list.restart().resume();
        idle();
        assertNotSame(oldList, list.get());
        assertEquals("ko", list.get().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The other screens follow: a new project is "Untitled" in Korean, and the board it opens too.
        ProjectView card = addProject();
        assertEquals("제목 없음", card.titleText.getText().toString());
        Screens.save(list.get(), "10-list-ko");
        card.performClick();
        BlockCodingActivity board = Screens.start(shadowOf(list.get()).getNextStartedActivity());
        // Advances fake time so the board's delayed loading runs before its label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the board loads
        assertEquals("코드", text(board, R.id.go_codingview_txt));
        Screens.save(board, "10-board-ko");
    }

    @Test
    public void cancelChangesNothingAndFinishBroadcastClosesScreens() {
        openSettings();
        SettingActivity s = settings.get();
        LangSettingActivity lang = openLanguage();
        lang.findViewById(R.id.rel_jp).performClick();
        // Cancel finishes the language screen without storing a language.
        lang.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue(lang.isFinishing());
        assertNull(saved());
        settings.restart().resume();
        idle();
        // The same instance comes back, so cancelling leaves the settings screen unchanged.
        assertSame(s, settings.get());

        // The screen's own back arrow confirms like the confirm button.
        lang = openLanguage();
        lang.findViewById(R.id.rel_jp).performClick();
        lang.findViewById(R.id.btn_back).performClick();
        idle();
        // Back stored the Japanese code just as confirm stores the code it is given.
        assertEquals("ja", saved());
        list.restart().resume();
        idle();
        // The recreated list names a new project in Japanese.
        assertEquals("無題", addProject().titleText.getText().toString());

        // Nothing in the app sends the finish broadcast; the system or another app may.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.golerabbit.baselib.finish"));
        idle();
        // Both screens close on the broadcast, even though both were stopped and the list was
        // recreated.
        assertTrue(s.isFinishing());
        assertTrue(list.get().isFinishing());
    }
}
