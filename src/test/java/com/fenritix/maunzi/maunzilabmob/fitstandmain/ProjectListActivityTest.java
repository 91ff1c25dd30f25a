/*
 * Exercises the project list on a landscape, tablet-sized configuration: the first-run notice,
 * adding, opening, renaming, re-iconing and deleting projects, and the exit prompt. Helpers read
 * the app's two SharedPreferences files, build the activity with the notice already accepted, and
 * fake touches and clicks. They idle the main looper after each action so that posted work and
 * animations settle before the next check. Titles and icon names are each stored as one string,
 * with every entry followed by SEP in slot order, and a deleted slot leaves an empty entry in
 * place. Cards carry view ids of 110000 plus their slot, so tests find them by slot, not by their
 * position in the layout.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.Screens;
import com.fenritix.maunzi.maunzilabmob.blockcoding.BlockCodingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The project list the splash opens, its first-run notice and its project cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ProjectListActivityTest {

    /**
     * The assertions expect this separator after every entry in the stored title and icon strings.
     * Two SEPs with nothing between them mark a deleted slot.
     */
    static final String SEP = "/_15984254_I_Z_N_U_A_m";
    /**
     * Prefix of the icon resource names stored for each project. Two digits follow, such as "01"
     * for avt_01.
     */
    static final String AVT = "com.fenritix.maunzi.maunzilabmob:drawable/avt_";

    /**
     * Runs all work already posted to the main looper, so the follow-up work of a click happens
     * before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A private preferences file named after the package. It holds the "MyProject" and
     * "MyProject_Icon" lists and the saved boards for each slot, keyed "0", "1" and so on.
     */
    static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);
    }

    /**
     * The default preferences, which hold the "permission_chk_pop" flag for the first-run notice.
     */
    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The project list as the splash opens it, with the first-run notice already accepted. */
    static ProjectListActivity openList() {
        // commit writes synchronously, so the flag is already in place when setup runs the
        // activity's lifecycle and the notice is skipped.
        settings().edit().putBoolean("permission_chk_pop", true).commit();
        return Robolectric.buildActivity(ProjectListActivity.class).setup().get();
    }

    static LinearLayout cards(ProjectListActivity a) {
        return a.findViewById(R.id.lay_menu);
    }

    /**
     * A card's id is 110000 plus its slot. After two adds, the newest card is slot 1 with id
     * 110001, as the add test checks.
     */
    static ProjectView card(ProjectListActivity a, int slot) {
        return a.findViewById(110000 + slot);
    }

    /** A finger held on the view past the long-press time, then lifted. */
    static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances fake time by the tap timeout plus the long-press timeout plus a 50 ms margin,
        // so the long-press callback fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50));
        // The UP event keeps the DOWN event's time as its down time, so both belong to one
        // gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void tapAt(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 50 ms between down and up is well under the long-press time, so this is a plain tap at
        // the given point.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void add(ProjectListActivity a, int times) {
        for (int i = 0; i < times; i++) {
            a.findViewById(R.id.btn_project_add).performClick();
            // Idling after each click lets every add finish its animation and storage before the
            // next one starts.
            idle();
        }
    }

    @Test
    public void firstRunNoticeComesBackUntilAccepted() {
        // The flag is unset here, so the notice appears as soon as the activity is set up.
        ProjectListActivity first = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.permission_policy_pop_text), shadowOf(notice).getMessage().toString());
        // Declining stores false and finishes the activity, so the next launch asks again.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(settings().getBoolean("permission_chk_pop", true));
        assertTrue(first.isFinishing());

        ProjectListActivity second = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.permission_policy_pop_text), shadowOf(notice).getMessage().toString());
        // GPS is turned off before accepting, so accepting must also raise the GPS prompt.
        shadowOf((LocationManager) second.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The dialog count is taken first, so the two dialogs that accepting opens can be found by
        // index.
        int shown = ShadowDialog.getShownDialogs().size();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings().getBoolean("permission_chk_pop", false));
        // Accepting shows exactly two dialogs: the GPS prompt at index shown, then the
        // background-location request, which is the latest.
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertEquals(second.getString(R.string.gps_on), shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(shown)).getMessage().toString());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.background_location_req2), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The background-location prompt requests only fine and coarse location, in that order.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(second).getLastRequestedPermission().requestedPermissions);
        assertFalse(second.isFinishing());

        // With the flag now true, a fresh launch opens straight on the background-location request
        // instead of the notice.
        Robolectric.buildActivity(ProjectListActivity.class).setup();
        assertEquals(second.getString(R.string.background_location_req2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void plusAddsUntitledProjectShownFirstAndAnimated() throws Exception {
        ProjectListActivity a = openList();
        add(a, 1);
        // The second click is not idled, so the scale animation is still attached to the new card
        // at index 0.
        a.findViewById(R.id.btn_project_add).performClick();
        assertTrue(cards(a).getChildAt(0).getAnimation() instanceof ScaleAnimation);
        idle();
        // Two adds give two "Untitled" entries, each followed by SEP; slot 0 comes first in the
        // string.
        assertEquals("Untitled" + SEP + "Untitled" + SEP, store().getString("MyProject", null));
        assertEquals(AVT + "01" + SEP + AVT + "01" + SEP, store().getString("MyProject_Icon", null));
        ProjectView newest = (ProjectView) cards(a).getChildAt(0);
        assertEquals(2, cards(a).getChildCount());
        // The newest card is slot 1 and is placed first in the layout.
        assertEquals(110001, newest.getId());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.img_project_new).getVisibility());
        // Only the newest card shows the new badge; the older one hides it but keeps its space.
        assertEquals(View.INVISIBLE, cards(a).getChildAt(1).findViewById(R.id.img_project_new).getVisibility());
        assertEquals("Untitled", newest.titleText.getText().toString());
        Screens.save(a, "3-projects-added");
    }

    @Test
    public void tapOpensBlockCodingWithTheProject() {
        ProjectListActivity a = openList();
        add(a, 2);
        card(a, 1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(BlockCodingActivity.class.getName(), open.getComponent().getClassName());
        // Slot 1 was the second add, so it opens with the default title and icon.
        assertEquals("Untitled", open.getStringExtra("project_title"));
        assertEquals(R.drawable.avt_01, open.getIntExtra("project_icon_ID", 0));
        // project_ID is the slot number sent as a string.
        assertEquals("1", open.getStringExtra("project_ID"));
    }

    @Test
    public void longPressThenTitleRenamesProject() throws Exception {
        ProjectListActivity a = openList();
        add(a, 2);
        longPress(card(a, 0));
        // A long press enters edit mode: the edit-done button appears and the add row is removed
        // from the layout.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_edit_ok).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lay_project_add).getVisibility());
        // In edit mode, a tap on a card's title opens the shared title editor, which is filled
        // with the current title.
        card(a, 0).titleEditText.performClick();
        idle();
        ProjectTitleView editor = a.findViewById(R.id.lay_project_title);
        EditText field = editor.findViewById(R.id.tv_project_title_edit);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("Untitled", field.getText().toString());
        // A tap just inside the field's right padding empties the text, as the next assertion
        // checks.
        tapAt(field, field.getWidth() - field.getPaddingRight() - 2, field.getHeight() / 2f);
        assertEquals("", field.getText().toString());
        // The spaces around the title test trimming: the stored title is "Robot Dance".
        field.append("  Robot Dance ");
        Screens.save(a, "5-rename");
        // The editor's back button confirms and saves, then hides the editor.
        editor.findViewById(R.id.btn_back).performClick();
        idle();
        assertEquals(View.INVISIBLE, editor.getVisibility());
        // Only slot 0's entry changes; slot 1 keeps "Untitled".
        assertEquals("Robot Dance" + SEP + "Untitled" + SEP, store().getString("MyProject", null));
        assertEquals("Robot Dance", card(a, 0).titleEditText.getText().toString());

        // The editor has no cancel button: confirming a blank title keeps the old one.
        card(a, 0).titleEditText.performClick();
        idle();
        // A title of spaces only counts as blank.
        field.setText("   ");
        editor.findViewById(R.id.btn_back).performClick();
        idle();
        assertEquals("Robot Dance" + SEP + "Untitled" + SEP, store().getString("MyProject", null));
    }

    @Test
    public void iconGridHighlightsPickAndConfirmSavesIt() throws Exception {
        ProjectListActivity a = openList();
        add(a, 2);
        longPress(card(a, 1));
        card(a, 1).changeImageButton.performClick();
        idle();
        ProjectIconView picker = a.findViewById(R.id.lay_project_img_icon);
        GridView grid = picker.findViewById(R.id.gridv_icon);
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(10, grid.getChildCount());
        // Before any pick, the first icon has no ColorDrawable background.
        assertFalse(grid.getChildAt(0).findViewById(R.id.iv_project_icon).getBackground() instanceof ColorDrawable);
        // Grid index 2 is avt_03, because indexes count from 0 and icon names from 01.
        grid.getChildAt(2).findViewById(R.id.iv_project_icon).performClick();
        idle();
        for (int i = 0; i < 10; i++) {
            // After the pick, every other icon gets a ColorDrawable background and only the picked
            // one keeps its own, which is how the pick stands out.
            assertEquals("icon " + i, i != 2, grid.getChildAt(i).findViewById(R.id.iv_project_icon).getBackground() instanceof ColorDrawable);
        }
        Screens.save(a, "6-icon-grid");
        picker.findViewById(R.id.btn_back).performClick();
        idle();
        assertEquals(View.INVISIBLE, picker.getVisibility());
        // Only slot 1's icon entry changes, to avt_03.
        assertEquals(AVT + "01" + SEP + AVT + "03" + SEP, store().getString("MyProject_Icon", null));
        // The card's own resource id follows the confirmed pick.
        assertEquals(R.drawable.avt_03, card(a, 1).imageResId);
    }

    @Test
    public void deleteEmptiesTheSlotAndKeepsTheOthersInPlace() throws Exception {
        ProjectListActivity a = openList();
        add(a, 3);
        // One saved board for each of the three slots, keyed by slot number. The card reads its
        // time and cube count from this entry.
        String saved = "{time=3, cubeNameInRail=m/empty_1/l}";
        store().edit().putString("0", saved).putString("1", saved).putString("2", saved).commit();
        longPress(card(a, 1));
        card(a, 1).deleteButton.performClick();
        idle();
        View alert = a.findViewById(R.id.lay_project_alert);
        assertEquals(View.VISIBLE, alert.getVisibility());
        Screens.save(a, "7-delete-alert");
        // The alert's left button confirms the deletion.
        alert.findViewById(R.id.btn_alter_left).performClick();
        idle();
        assertEquals(View.INVISIBLE, alert.getVisibility());
        // Slot 1 becomes an empty entry between separators, so slots 0 and 2 keep their positions
        // in both lists.
        assertEquals("Untitled" + SEP + SEP + "Untitled" + SEP, store().getString("MyProject", null));
        assertEquals(AVT + "01" + SEP + SEP + AVT + "01" + SEP, store().getString("MyProject_Icon", null));
        // Only the deleted slot's saved board is removed.
        assertFalse(store().contains("1"));
        assertTrue(store().contains("0") && store().contains("2"));
        assertEquals(2, cards(a).getChildCount());
        // Two cards remain, newest first: ids 110002 and 110000, with no card for slot 1.
        assertEquals(110002, cards(a).getChildAt(0).getId());
        assertEquals(110000, cards(a).getChildAt(1).getId());
        assertEquals("2", card(a, 2).cubeCountText.getText().toString());
        // A saved time of 3 is shown as "3s".
        assertEquals("3s", card(a, 2).timeText.getText().toString());

        // The alert's right button only closes it.
        card(a, 2).deleteButton.performClick();
        idle();
        alert.findViewById(R.id.btn_alter_right).performClick();
        idle();
        assertEquals(2, cards(a).getChildCount());

        // Back out of edit mode: a tap on the last project still opens its own slot.
        a.findViewById(R.id.btn_edit_ok).performClick();
        idle();
        card(a, 2).performClick();
        // Slot 2 still opens as "2"; it is not renumbered into the freed slot 1.
        assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("project_ID"));
    }

    @Test
    public void editsKeepTitleAndIconListsPairedAfterTheNewestIsDeleted() {
        ProjectListActivity a = openList();
        add(a, 2);
        longPress(card(a, 0));
        // With two projects, deleting the card in slot 1 removes the newest one, and the list
        // keeps an empty entry for it.
        card(a, 1).deleteButton.performClick();
        idle();
        a.findViewById(R.id.lay_project_alert).findViewById(R.id.btn_alter_left).performClick();
        idle();
        card(a, 0).changeImageButton.performClick();
        idle();
        GridView grid = a.findViewById(R.id.gridv_icon);
        // Grid index 4 is avt_05, and it is confirmed for slot 0.
        grid.getChildAt(4).findViewById(R.id.iv_project_icon).performClick();
        idle();
        a.findViewById(R.id.lay_project_img_icon).findViewById(R.id.btn_back).performClick();
        idle();
        a.findViewById(R.id.btn_edit_ok).performClick();
        idle();
        // The new project takes slot 2, after the empty entry, so index 2 holds its title in one
        // list and its icon in the other.
        add(a, 1);
        assertEquals("Untitled" + SEP + SEP + "Untitled" + SEP, store().getString("MyProject", null));
        assertEquals(AVT + "05" + SEP + SEP + AVT + "01" + SEP, store().getString("MyProject_Icon", null));
        // The new card gets the default icon, not the avt_05 just picked for slot 0.
        assertEquals(R.drawable.avt_01, card(a, 2).imageResId);
    }

    @Test
    public void backAsksAndOnlyYesEndsTheTask() {
        ProjectListActivity a = openList();
        // Back is sent through the decor view as a down and up pair, so it reaches the activity's
        // back handling like a real key press.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.leave_app), shadowOf(leave).getMessage().toString());
        assertFalse(a.isFinishing());
        // The negative button only closes the prompt.
        leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        // Calling onBackPressed directly raises the same prompt; only its positive button finishes
        // the activity.
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }
}
