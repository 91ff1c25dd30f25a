/*
 * Opens the block coding screen the way a user does and checks its code view, its number keypad,
 * its warnings and its save-and-leave paths. open() stores one project in the app's shared
 * preferences and starts ProjectListActivity. It taps the first card and builds
 * BlockCodingActivity from the intent that the tap asked for. The tests then read and drive the
 * screen through static fields of BlockCodingActivity (codingEditView, numKeyboard, alertView,
 * blockIcons), and they advance the main looper with idle() so that delayed posts run in order.
 * The list controller is kept in a field so a test can resume it after the coding screen finishes.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.Screens;
import com.fenritix.maunzi.maunzilabmob.fitstandmain.ProjectListActivity;
import com.fenritix.maunzi.maunzilabmob.util.KeyboardHeightPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.HashMap;

/** The code view and save-and-leave of the block coding screen, opened from the project list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class CodeViewSaveTest {

    /** A project as saveProject stores it: a motor block in column 1, a lit lighting block in column 3. */
    static final String SAVED = "{0=motor_0/0/40/0/70/50/-50, 1=lighting_0/80/120/60/130/true/120&50&50, "
            + "cubeNameInRail=motor_0/lighting_0/cannon_0/rotation_0/angle_0/empty_0/empty_1/empty_2, time=3}";
    /**
     * Indexed by digit value, so type() maps a character c to DIGITS[c - '0']; for example '7'
     * gives index 7 and the key R.id.t9_key_7.
     */
    static final int[] DIGITS = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4,
            R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};

    /**
     * The same application backs prefs() and shadowOf(app), which gives the started intents and
     * popup windows.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew by every open() call and read again only when the save test resumes the list to
     * check its refreshed card.
     */
    ActivityController<ProjectListActivity> list;

    static void idle(long ms) {
        // Steps in 100 ms slices, so work posted by an earlier callback inside the window also
        // runs at its time; ms rounds up to a multiple of 100, for example 250 gives three slices
        // or 300 ms.
        for (long t = 0; t < ms; t += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Stores one project, shows the project list and taps the project, as a user opens it. */
    BlockCodingActivity open() {
        String sep = "/_15984254_I_Z_N_U_A_m";
        // The entries are written with commit(), which returns after the write, so the list
        // activity reads them when it is set up; key "0" holds SAVED and "permission_chk_pop" is
        // stored as true.
        prefs().edit().putBoolean("permission_chk_pop", true).putString("MyProject", "Robo" + sep)
                .putString("MyProject_Icon", app.getPackageName() + ":drawable/avt_01" + sep).putString("0", SAVED).commit();
        // setup() moves the list through create, start and resume, so its cards exist before the
        // tap.
        list = Robolectric.buildActivity(ProjectListActivity.class).setup();
        ((ViewGroup) list.get().findViewById(R.id.lay_menu)).getChildAt(0).performClick();
        // Robolectric only records the intent that the card tap asks for, so the coding activity
        // is built from it by hand below.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Pauses the list as the platform would when the new screen covers it, so list.resume()
        // later runs its resume path.
        list.pause();
        BlockCodingActivity a = Robolectric.buildActivity(BlockCodingActivity.class, next).setup().get();
        // Two seconds of looper time let the coding screen's delayed startup work finish before
        // any test touches its views.
        idle(2000);
        return a;
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the same file open() writes and the save tests read
        // back.
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at (5, 5) inside the view, 50 ms apart, reach touch listeners, which
        // performClick() would bypass.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Lets work posted by the touch run, such as showing the keypad or the popup.
        idle(200);
    }

    /** Taps a code field and types the value on the app's number keypad. */
    static void type(EditText field, String value) {
        touch(field);
        View keys = BlockCodingActivity.numKeyboard;
        // The keypad shows only if the touched field took the input, so a failure here means the
        // tap did not reach the field.
        assertEquals(View.VISIBLE, keys.getVisibility());
        // Clearing first makes value replace the field's text rather than add to it.
        keys.findViewById(R.id.t9_key_clear).performClick();
        for (char c : value.toCharArray()) {
            // '-' presses the minus key and any other character indexes DIGITS, so value may hold
            // only digits and '-'.
            keys.findViewById(c == '-' ? R.id.t9_key_minus : DIGITS[c - '0']).performClick();
        }
        // Checks that every key was taken, for example "-30" typed as minus, 3, 0.
        assertEquals(value, field.getText().toString());
    }

    static BlockView boardBlock(BlockCodingActivity a, String tag) {
        ViewGroup board = a.findViewById(R.id.layoutBoard);
        // Searches the board's direct children for a tag equal to the block name, such as
        // "motor_0", and returns null when none matches.
        for (int i = 0; i < board.getChildCount(); i++) {
            if (tag.equals(board.getChildAt(i).getTag())) return (BlockView) board.getChildAt(i);
        }
        return null;
    }

    static String text(View v) {
        // The view must be a TextView or the cast throws.
        return ((TextView) v).getText().toString();
    }

    /** The code of the board, edits by keypad and keyword bar, and the board rebuilt from it. */
    @Test
    public void codeViewShowsTheBoardAndRebuildsItFromEditedCode() throws Exception {
        BlockCodingActivity a = open();
        a.findViewById(R.id.go_codingview).performClick();
        idle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_coding_edit).getVisibility());
        CodingEditView code = BlockCodingActivity.codingEditView;
        // The first line of the generated code text begins with "package".
        assertTrue(text(code.textCodeLayout.getChildAt(0).findViewById(R.id.txt)).startsWith("package"));
        assertEquals("lighting_0", code.railViews.get(1).codeEdit.getText().toString());
        BlockCodeView motor = code.blockGroups.get(0).blocks.get(0);
        BlockCodeDivView lightRow = code.blockGroups.get(1);
        BlockCodeView light = lightRow.blocks.get(0);
        // Joins the motor block's fields and the lighting row's number and fields into one string,
        // so a mismatch shows every value at once.
        assertEquals("0 -50 50 1 | 3: 1 1 -1 1", motor.indexEdit.getText() + " " + motor.value1Edit.getText() + " "
                + motor.value2Edit.getText() + " " + motor.periodEdit.getText() + " | " + lightRow.lineNumberEdit.getText() + ": "
                + light.indexEdit.getText() + " " + light.value1Edit.getText() + " " + light.value2Edit.getText() + " " + light.periodEdit.getText());
        // SAVED's time=3 appears as "3s".
        assertEquals("3s", text(BlockCodingActivity.timeText2));

        type(lightRow.lineNumberEdit, "5");
        assertEquals("5s", text(BlockCodingActivity.timeText2));
        type(motor.value1Edit, "-30");
        // Period 6 later shows in the motor's signature as an end of 240, which is six times the
        // 40 that period 1 gave in SAVED.
        type(motor.periodEdit, "6");

        // A cube name is typed on the system keyboard: the popup reports its height, the keyword bar offers names.
        touch(code.railViews.get(5).codeEdit);
        // The system keyboard is measured by this popup, and the test calls its listener by hand
        // to give it a keyboard height.
        KeyboardHeightPopup popup = (KeyboardHeightPopup) shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // A height of 300 marks the keyboard as open, which sets inputActive and shows the keyword
        // bar.
        popup.listener.onKeyboardHeightChanged(300, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(BlockCodingActivity.inputActive);
        assertEquals(View.VISIBLE, BlockCodingActivity.autoKeywordLayout.getVisibility());
        code.railViews.get(5).codeEdit.setText("can");
        // Text "can" leaves two suggestions, and the second one is "cannon_1".
        assertEquals(2, BlockCodingActivity.autoKeywordList.getChildCount());
        BlockCodingActivity.autoKeywordList.getChildAt(1).performClick();
        assertEquals("cannon_1", code.railViews.get(5).codeEdit.getText().toString());
        // The five named cubes of SAVED plus cannon_1 in slot 5 make 6.
        assertEquals("6", text(BlockCodingActivity.cubeCountText2));
        Screens.save(a, "17-code-edited");
        // A height of 0 marks the keyboard as closed and clears inputActive.
        popup.listener.onKeyboardHeightChanged(0, Configuration.ORIENTATION_LANDSCAPE);
        assertFalse(BlockCodingActivity.inputActive);

        // Returning to the rail view rebuilds the board from the edited code.
        a.findViewById(R.id.go_railview).performClick();
        idle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_blockboard).getVisibility());
        assertEquals("cannon_1", BlockCodingActivity.blockIcons.get(5).getTag());
        assertEquals("6 6s", text(a.findViewById(R.id.tv_project_cube_count)) + " " + text(a.findViewById(R.id.tv_project_time)));
        // The end runs from 40 to 240 for period 6, and the first value is now -30.
        assertEquals("motor_0/0/240/0/70/50/-30", a.buildBlockSignature(boardBlock(a, "motor_0"), 0));
        // The lighting block moved to column 5 and stays on.
        assertEquals("lighting_0/160/200/60/130/true/-1", a.buildBlockSignature(boardBlock(a, "lighting_0"), 60));
        Screens.save(a, "17-rail-rebuilt");
    }

    /** Wrong values show their warnings, and leaving code with errors asks first. */
    @Test
    public void codeViewWarnsAboutWrongValuesAndAsksBeforeLeavingThem() throws Exception {
        BlockCodingActivity a = open();
        a.findViewById(R.id.go_codingview).performClick();
        idle(300);
        CodingEditView code = BlockCodingActivity.codingEditView;
        BlockCodeDivView lightRow = code.blockGroups.get(1);
        BlockCodeView light = lightRow.blocks.get(0);
        View alert = BlockCodingActivity.alertView;
        type(light.periodEdit, "2");
        // Period 2 is refused for this lighting block and raises its warning icon.
        assertEquals(View.VISIBLE, light.warnIcon.getVisibility());
        light.warnIcon.performClick();
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(a.getString(R.string.coding_warn_0140), text(alert.findViewById(R.id.tv_alert_subtitle)));
        // The centre button closes the alert.
        alert.findViewById(R.id.btn_alter_center).performClick();
        assertFalse(alert.isShown());
        type(light.periodEdit, "1");
        // A valid period hides the icon as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, light.warnIcon.getVisibility());
        type(lightRow.lineNumberEdit, "31");
        assertEquals(View.VISIBLE, lightRow.warnButton.getVisibility());
        code.railViews.get(5).codeEdit.setText("lighting_0");
        // Putting lighting_0 on rail 5 while rail 1 holds it warns on both rails.
        assertEquals(View.VISIBLE, code.railViews.get(1).warnButton.getVisibility());
        assertEquals(View.VISIBLE, code.railViews.get(5).warnButton.getVisibility());

        a.findViewById(R.id.go_railview).performClick();
        idle(300);
        // With errors in the code, leaving asks first through the warn_msg5 alert instead of
        // switching views.
        assertEquals(a.getString(R.string.warn_msg5_title), text(alert.findViewById(R.id.tv_alert_title)));
        Screens.save(a, "17-check-the-code");
        // The right button keeps the code view open for more edits.
        alert.findViewById(R.id.btn_alter_right).performClick();
        idle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_coding_edit).getVisibility());
        a.findViewById(R.id.go_railview).performClick();
        idle(300);
        // The left button leaves without building from the code.
        alert.findViewById(R.id.btn_alter_left).performClick();
        idle(300);
        // Back on the rail without building from the faulty code: the board is as it was.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_blockboard).getVisibility());
        assertEquals("empty_0", BlockCodingActivity.blockIcons.get(5).getTag());
        // The lighting block keeps SAVED's x of 80.
        assertEquals(80f, boardBlock(a, "lighting_0").getX(), 0f);
    }

    /** Keys that would make no number are not taken; an index above 7 is only warned about. */
    @Test
    public void keypadKeepsNumbersAndABlockOnNoRailCanBeEditedAndDeleted() throws Exception {
        BlockCodingActivity a = open();
        a.findViewById(R.id.go_codingview).performClick();
        idle(300);
        BlockCodeDivView motorRow = BlockCodingActivity.codingEditView.blockGroups.get(0);
        BlockCodeView motor = motorRow.blocks.get(0);
        type(motor.value1Edit, "-30");
        motor.value1Edit.setSelection(0);               // the cursor before the minus
        BlockCodingActivity.numKeyboard.findViewById(R.id.t9_key_5).performClick();
        BlockCodingActivity.numKeyboard.findViewById(R.id.t9_key_minus).performClick();
        // With the cursor before the minus, a digit or a second minus would give "5-30" or "--30",
        // so both keys are refused and the text stays "-30".
        assertEquals("-30", motor.value1Edit.getText().toString());

        type(motor.indexEdit, "9");
        // Index 9 is taken, and only the warning icon marks it.
        assertEquals(View.VISIBLE, motor.warnIcon.getVisibility());
        type(motorRow.lineNumberEdit, "2");
        motor.performLongClick();
        // A long click shows the block's delete icon, and tapping it removes the block from the
        // row's list.
        motor.deleteIcon.performClick();
        assertEquals(0, motorRow.blocks.size());
    }

    /** A row's warning follows its own state when other rows or blocks change. */
    @Test
    public void warningsStayWhileTheirCauseStays() throws Exception {
        BlockCodingActivity a = open();
        a.findViewById(R.id.go_codingview).performClick();
        idle(300);
        CodingEditView code = BlockCodingActivity.codingEditView;
        code.railViews.get(5).codeEdit.setText("foo");
        code.railViews.get(6).codeEdit.setText("motor_1");
        code.railViews.get(7).codeEdit.setText("motor_1");
        code.railViews.get(2).codeEdit.setText("cannon_1");
        // An unknown name, a doubled name, and rail 2 changed to cannon_1 each warn.
        for (int i = 5; i < 8; i++) assertEquals(View.VISIBLE, code.railViews.get(i).warnButton.getVisibility());
        // Rail 6 loses its warning once rail 7 no longer repeats its name, while rail 5's unknown
        // name keeps its own.
        code.railViews.get(7).codeEdit.setText("cannon_0");
        assertEquals(View.INVISIBLE, code.railViews.get(6).warnButton.getVisibility());
        assertEquals(View.VISIBLE, code.railViews.get(5).warnButton.getVisibility());

        // A second motor block on the first motor block's line overlaps it, until that block is pasted onto rail 2.
        BlockCodeDivView motorRow = code.blockGroups.get(0);
        // Adds a second block to the motor row.
        motorRow.findViewById(R.id.add_create_block_code).performClick();
        BlockCodeView second = motorRow.blocks.get(1);
        type(second.indexEdit, "0");
        type(second.value1Edit, "20");
        type(second.value2Edit, "20");
        type(second.periodEdit, "1");
        // Index 0 on the same line as the first motor block makes the two overlap.
        assertEquals(View.VISIBLE, second.warnIcon.getVisibility());
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "2"));
        EditText index = motorRow.blocks.get(0).indexEdit;
        index.onTextContextMenuItem(android.R.id.selectAll);
        // Select-all and then paste replace the first block's index with the clipboard's "2", and
        // the overlap check runs for pasted text as it does for typed text.
        index.onTextContextMenuItem(android.R.id.paste);
        assertEquals("2", index.getText().toString());
        assertEquals(View.INVISIBLE, second.warnIcon.getVisibility());
    }

    /** Save from the code view shows SaveView, stores the project, closes; the list shows it. */
    @Test
    public void saveStoresTheProjectClosesAndTheListShowsIt() throws Exception {
        BlockCodingActivity a = open();
        a.findViewById(R.id.go_codingview).performClick();
        idle(300);
        type(BlockCodingActivity.codingEditView.blockGroups.get(1).lineNumberEdit, "7");
        a.findViewById(R.id.btn_save_project).performClick();
        idle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_save).getVisibility());
        Screens.save(a, "18-saving");
        // parseProjectSettings turns the stored string back into a map, so the keys are compared
        // one by one rather than by text order.
        HashMap<String, String> saved = BlockCodingActivity.parseProjectSettings(prefs().getString("0", ""));
        assertEquals("lighting_0/240/280/60/130/true/-1", saved.get("1"));
        assertEquals("7", saved.get("time"));
        assertEquals(BlockCodingActivity.parseProjectSettings(SAVED).get("cubeNameInRail"), saved.get("cubeNameInRail"));
        assertFalse(a.isFinishing());
        idle(1300);
        // The screen finishes only after a delay: it is still open right after the save and has
        // finished 1.6 s later.
        assertTrue(a.isFinishing());

        list.resume();
        View card = ((ViewGroup) list.get().findViewById(R.id.lay_menu)).getChildAt(0);
        // The resumed list reloads the card and shows 5 cubes and 7s.
        assertEquals("5 7s", text(card.findViewById(R.id.tv_project_cube_count)) + " " + text(card.findViewById(R.id.tv_project_time)));
    }

    /** The up arrow leaves at once without changes; with changes it asks to leave or to save. */
    @Test
    public void upArrowAsksToLeaveOrSaveOnlyWhenChanged() throws Exception {
        BlockCodingActivity a = open();
        upArrow(a).performClick();
        // With nothing changed, the up arrow finishes at once without an alert.
        assertTrue(a.isFinishing());

        a = addCube(open());
        upArrow(a).performClick();
        View alert = BlockCodingActivity.alertView;
        assertEquals(a.getString(R.string.warning_cube_save_chk_title), text(alert.findViewById(R.id.tv_alert_title)));
        assertFalse(a.isFinishing());
        alert.findViewById(R.id.btn_alter_left).performClick();
        assertTrue(a.isFinishing());
        // Leaving by the left button keeps the stored project exactly as SAVED.
        assertEquals(SAVED, prefs().getString("0", ""));

        a = addCube(open());
        upArrow(a).performClick();
        a.onBackPressed();                              // Back while the question shows leaves too
        assertTrue(a.isFinishing());

        a = addCube(open());
        boardBlock(a, "motor_0").performClick();        // a block tap still opens its editor
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_motor_action).getVisibility());
        // Cancel closes the motor editor before the arrow is tapped.
        a.findViewById(R.id.btn_motor_action_cancel).performClick();
        upArrow(a).performClick();
        BlockCodingActivity.alertView.findViewById(R.id.btn_alter_right).performClick();
        idle(1500);
        // The right button saves and then finishes after a delay.
        assertTrue(a.isFinishing());
        String rail = BlockCodingActivity.parseProjectSettings(prefs().getString("0", "")).get("cubeNameInRail");
        // The saved rail has a cube in slot 5, so empty_0 is gone from it.
        assertFalse(rail.contains("empty_0"));
    }

    static View upArrow(BlockCodingActivity a) {
        androidx.appcompat.widget.Toolbar bar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The navigation button is the child whose content description equals the toolbar's
            // navigation description; null is returned when none matches.
            if (bar.getNavigationContentDescription().equals(bar.getChildAt(i).getContentDescription())) return bar.getChildAt(i);
        }
        return null;
    }

    /** Taps the empty slot 5 and picks the first cube the bottom sheet offers. */
    static BlockCodingActivity addCube(BlockCodingActivity a) {
        // Touching slot 5's rail view opens the sheet of cubes that can be added.
        touch(BlockCodingActivity.blockIcons.get(5).railView);
        ViewGroup sheet = a.findViewById(R.id.lay_temp_cubes);
        sheet.getChildAt(0).findViewById(R.id.btn_add_cubes).performClick();
        idle(300);
        // The slot's tag becomes the added cube's name instead of an "empty" name.
        assertFalse(BlockCodingActivity.blockIcons.get(5).getTag().toString().startsWith("empty"));
        return a;
    }
}
