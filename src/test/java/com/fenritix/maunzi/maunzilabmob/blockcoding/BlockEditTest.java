/*
 * Robolectric tests of block editing. Each test stores one project in SharedPreferences, opens it
 * through the project list, and then drives edits with clicks and with touch events sent to the
 * window. Checks read the board views and the static fields of BlockCodingActivity. open assigns
 * the shared fields a and decor, so every test calls it first. idle advances the main looper in 50
 * ms steps, so posted delays and animations finish before the next assertion. Screenshots of key
 * states go through Screens.save.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.Screens;
import com.fenritix.maunzi.maunzilabmob.fitstandmain.ProjectListActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Editing a block and edit mode on a saved project opened from the project list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class BlockEditTest {
    // Rows are 60 px (mdpi): motor 0, lighting 60, cannon 120, rotation 180, angle 240; a column is 40 px.
    static final String PROJECT = "{0=motor_0/0/40/0/60/50/-50, 1=motor_0/80/120/0/60/10/10, "
            + "2=lighting_0/0/40/60/120/true/200.000000&50.000000&75.000000, 3=cannon_0/0/40/120/180/2/-1, "
            + "4=cannon_0/40/80/120/180/1/-1, 5=rotation_0/0/80/180/240/30/-1, 6=angle_0/0/80/240/300/-45/-1, "
            + "cubeNameInRail=motor_0/lighting_0/cannon_0/rotation_0/angle_0/empty_0/empty_1/empty_2, time=3}";

    /**
     * The activity under test, assigned by open.
     */
    BlockCodingActivity a;
    /**
     * The root view that gesture sends touches to, in window coordinates.
     */
    View decor;

    static void idle(long ms) {
        // Rounds up to whole 50 ms steps. idle(100) runs two steps, and idle(20) runs one full 50
        // ms step.
        for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Stores the project as saveProject does and opens it with a tap in the project list. */
    void open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the project and its board are stored before
        // ProjectListActivity reads them.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("permission_chk_pop", true)
                .putString("MyProject", "Robot/_15984254_I_Z_N_U_A_m")
                .putString("MyProject_Icon", app.getPackageName() + ":drawable/avt_01/_15984254_I_Z_N_U_A_m")
                .putString("0", PROJECT).commit();
        Activity list = Screens.start(new Intent(app, ProjectListActivity.class));
        // The click only records the Intent for the next activity. Screens.start then creates that
        // activity.
        list.findViewById(110000).performClick();
        a = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Polls at most 100 times at 50 ms, about 5 s of looper time, until the loading overlay
        // stops being visible.
        for (int i = 0; i < 100 && a.findViewById(R.id.lay_project_loading).getVisibility() == View.VISIBLE; i++) idle(50);
        decor = a.getWindow().getDecorView();
    }

    BlockView block(String tag, int n) {
        ViewGroup board = a.findViewById(R.id.layoutBoard);
        for (int i = 0; i < board.getChildCount(); i++)
            if (tag.equals(board.getChildAt(i).getTag()) && n-- == 0) return (BlockView) board.getChildAt(i);
        // null when fewer than n + 1 blocks carry the tag, which the tests use to confirm a
        // deletion.
        return null;
    }

    BlockIcon icon(String tag) {
        // Searches the static rail list, which belongs to the most recently created
        // BlockCodingActivity.
        for (BlockIcon icon : BlockCodingActivity.blockIcons) if (tag.equals(icon.getTag())) return icon;
        return null;
    }

    /** A finger on the window: down at view v's (dx, dy), held holdMs, moved by (mx, my) in steps, then lifted. */
    void gesture(View v, int dx, int dy, long holdMs, int my) {
        int[] p = new int[2];
        // Window coordinates, the space the decor view's dispatchTouchEvent works in.
        v.getLocationInWindow(p);
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0] + dx, p[1] + dy, 0));
        // A hold with no moves lets long-press timers fire. editMode holds for 1100 ms and
        // deleteAll for 700 ms.
        idle(holdMs);
        // When my is 0 the moves are skipped, so DOWN and UP fall on the same point, a tap.
        // Otherwise eight moves each step my / 8 further: with my = 80 the finger goes 10, 20, ...
        // 80 px down.
        for (int k = 1; k <= 8 && my != 0; k++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy + my * k / 8, 0));
            idle(20);
        }
        // UP lands at the full offset, so any drop happens at the final point.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy + my, 0));
        idle(100);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // Idles after each click so any animation or posted change has run before the next
        // assertion.
        idle(100);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Tap opens the type's editor and hides the action bar; confirm writes the block, cancel does not. */
    @Test
    public void editBlock() throws Exception {
        open();
        BlockView motor = block("motor_0", 0);
        motor.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_motor_action).getVisibility());
        assertFalse(a.getSupportActionBar().isShowing());
        // The saved left value is 50.
        assertEquals("50", text(decor, R.id.tv_motor_spining_left));
        // This first edit is cancelled. The block text stays 50 and the action bar comes back.
        click(R.id.btn_motor_spining_left_down);
        click(R.id.btn_motor_action_cancel);
        assertEquals("50", motor.tvBlock1.getText().toString());
        assertTrue(a.getSupportActionBar().isShowing());

        motor.performClick();
        click(R.id.btn_motor_spining_left_down);   // 50 -> 51
        click(R.id.btn_motor_spining_right_up);    // -50 -> -51
        click(R.id.btn_motor_action_confirm);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_motor_action).getVisibility());
        assertTrue(a.getSupportActionBar().isShowing());
        // The text shows the magnitude and the image rotation carries the sign. Left 51 shows with
        // 180 degrees, and right -51 shows as 51 with 0 degrees.
        assertEquals("51 180.0 51 0.0", motor.tvBlock1.getText() + " " + motor.imgBlock1.getRotation() + " "
                + motor.tvBlock2.getText() + " " + motor.imgBlock2.getRotation());

        BlockView angle = block("angle_0", 0);
        angle.performClick();
        // The saved angle is -45 and the editor shows 45. After one step the block text reads 44
        // while angleValue keeps the sign as -44.
        assertEquals("45", text(decor, R.id.tv_angle_up));
        click(R.id.btn_angle_right);               // -45 -> -44
        click(R.id.btn_angle_action_confirm);
        assertEquals("44 -44", angle.tvBlock1.getText() + " " + angle.blockHelper.angleValue);

        BlockView rotation = block("rotation_0", 0);
        rotation.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_ratation_action).getVisibility());
        click(R.id.btn_rotation_left);             // 30 -> 29
        click(R.id.btn_rotation_action_confirm);
        // Unlike the angle, the rotation value keeps the same number in the text and in
        // angleValue.
        assertEquals("29 29", rotation.tvBlock1.getText() + " " + rotation.blockHelper.angleValue);

        BlockView light = block("lighting_0", 0);
        light.performClick();
        // The saved hsl 200.000000&50.000000&75.000000 appears as whole numbers in the three
        // fields.
        assertEquals("200 50 75", text(decor, R.id.tv_hue) + " " + text(decor, R.id.tv_saturation) + " " + text(decor, R.id.tv_lightness));
        click(R.id.btn_hue_right);
        click(R.id.vertical_switch_lighting);      // on -> off
        click(R.id.btn_lighting_action_confirm);
        // Hue goes up by one to 201 and the switch turns the light off. hsl is written back with
        // six decimals for each part.
        assertEquals("false 201.000000&50.000000&75.000000", light.blockHelper.lightOn + " " + light.blockHelper.hsl);

        BlockView cannon = block("cannon_0", 1);   // one bomb, nothing behind it
        cannon.performClick();
        // A hold of 0 and no move make this a tap 5 px inside the button, sent through the window
        // like a finger.
        gesture(a.findViewById(R.id.btn_bomb_2), 5, 5, 0, 0);
        click(R.id.btn_cannon_action_confirm);
        // Nothing sits in the next column, so confirm applies the change at once with no alert.
        assertEquals("2", cannon.tvBlock1.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_canoon_action).getVisibility());
        Screens.save(a, "15-edited");
    }

    /** Widening a cannon over another block warns first: cancel keeps the editor, confirm widens and deletes it. */
    @Test
    public void cannonWarning() throws Exception {
        open();
        // From PROJECT: the first cannon has 2 bombs in column 0, and the second cannon sits in
        // column 1.
        BlockView cannon = block("cannon_0", 0), behind = block("cannon_0", 1);
        cannon.performClick();
        gesture(a.findViewById(R.id.btn_bomb_3), 5, 5, 0, 0);   // 2 -> 3 bombs: two columns
        click(R.id.btn_cannon_action_confirm);
        // The wider cannon would cover the block behind it, so confirm opens the alert instead of
        // applying, and the editor stays open.
        assertEquals(View.VISIBLE, BlockCodingActivity.alertView.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_canoon_action).getVisibility());
        Screens.save(a, "15-cannon-warning");
        // In this alert btn_alter_left keeps everything: the block behind, the bomb count of 2,
        // and the open editor.
        BlockCodingActivity.alertView.findViewById(R.id.btn_alter_left).performClick();
        idle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_canoon_action).getVisibility());
        assertEquals(behind, block("cannon_0", 1));
        assertEquals("2", cannon.tvBlock1.getText().toString());

        click(R.id.btn_cannon_action_confirm);
        BlockCodingActivity.alertView.findViewById(R.id.btn_alter_right).performClick();
        idle(100);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_canoon_action).getVisibility());
        assertEquals("3", cannon.tvBlock1.getText().toString());
        // Three bombs take two columns, 2 * 40 = 80 px.
        assertEquals(80, cannon.getLayoutParams().width);
        // The covered cannon is removed from the board and from its icon's blocks list, leaving
        // one.
        assertNull(block("cannon_0", 1));
        assertEquals(1, icon("cannon_0").blocks.size());
    }

    /** Long press, delete a block, reorder by the handle, delete a cube after its alert, done. */
    @Test
    public void editMode() throws Exception {
        open();
        BlockIcon motorIcon = icon("motor_0");
        // A 1100 ms hold, 30 px by 20 px inside the rail, is long enough for the long press that
        // starts edit mode.
        gesture(motorIcon.railView, 30, 20, 1100, 0);   // hold the cube's rail
        assertTrue(BlockCodingActivity.editMode);
        assertEquals(View.VISIBLE, motorIcon.deleteButton.getVisibility());
        assertEquals(View.VISIBLE, motorIcon.reorderHandle.getVisibility());
        assertEquals(View.VISIBLE, block("motor_0", 1).deleteButton.getVisibility());
        Screens.save(a, "16-edit-mode");
        block("lighting_0", 0).performClick();         // no editor in edit mode
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_lighting_action).getVisibility());

        // The second motor block is removed from the board and from the icon's blocks list.
        block("motor_0", 1).deleteButton.performClick();
        idle(100);
        assertNull(block("motor_0", 1));
        assertEquals(1, motorIcon.blocks.size());

        // Grips the handle 12 px in and moves 80 px with rows 60 px apart. Motor and lighting swap
        // places on the rail.
        gesture(motorIcon.reorderHandle, 12, 12, 0, 80);  // one row down
        assertEquals("lighting_0 motor_0", BlockCodingActivity.blockIcons.get(0).getTag() + " " + BlockCodingActivity.blockIcons.get(1).getTag());
        // The icon and its remaining block both move to y 60, and lighting's block moves up to y
        // 0.
        assertEquals(60f, motorIcon.getY(), 0);
        assertEquals(60f, block("motor_0", 0).getY(), 0);
        assertEquals(0f, block("lighting_0", 0).getY(), 0);
        Screens.save(a, "16-reordered");

        // The cannon cube still has two blocks, so deletion first shows an alert with the subtitle
        // for a cube that has blocks.
        icon("cannon_0").deleteButton.performClick();
        idle(100);
        assertEquals(View.VISIBLE, BlockCodingActivity.alertView.getVisibility());
        assertEquals(a.getString(R.string.alert_delete_sutitle_cube_name_block_have), text(BlockCodingActivity.alertView, R.id.tv_alert_subtitle));
        assertEquals(2, icon("cannon_0").blocks.size());
        // Here btn_alter_left confirms, and the cube goes together with its blocks.
        BlockCodingActivity.alertView.findViewById(R.id.btn_alter_left).performClick();
        idle(100);
        assertNull(icon("cannon_0"));
        assertNull(block("cannon_0", 0));

        click(R.id.btn_paly_confirm);                   // done
        assertFalse(BlockCodingActivity.editMode);
        assertEquals(View.GONE, motorIcon.reorderHandle.getVisibility());
        assertEquals(View.INVISIBLE, motorIcon.deleteButton.getVisibility());
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals("2s", text(decor, R.id.tv_project_time)); // rotation and angle end at column 2

        // Rail index 1 is the motor's new slot. A drop at column 4 adds a second motor block at x
        // 160 on the new row, y 60.
        BoardTest.dropRail(a, 1, 4, 1); // the reordered motor's rail onto its new row
        assertEquals(4 * 40f, motorIcon.blocks.get(1).getX(), 0);
        assertEquals(60f, motorIcon.blocks.get(1).getY(), 0);
    }

    /** Delete all asks first; it removes the blocks, and once there are none, the cubes. */
    @Test
    public void deleteAll() throws Exception {
        open();
        // A 700 ms hold on a block is enough to start edit mode, as the next assertion shows.
        gesture(block("angle_0", 0), 20, 20, 700, 0);   // long press on a block
        assertTrue(BlockCodingActivity.editMode);
        click(R.id.btn_stop_alldelete);
        assertEquals(a.getString(R.string.alert_delete_title_all_blocks), text(BlockCodingActivity.alertView, R.id.tv_alert_title));
        BlockCodingActivity.alertView.findViewById(R.id.btn_alter_right).performClick();   // cancel
        idle(100);
        assertEquals(View.INVISIBLE, BlockCodingActivity.alertView.getVisibility());
        // All 7 blocks from PROJECT are still counted.
        assertEquals(7, BlockCodingActivity.blockCount);

        click(R.id.btn_stop_alldelete);
        // btn_alter_left confirms. The blocks go and blockCount drops to 0, but the cubes stay on
        // the rail.
        BlockCodingActivity.alertView.findViewById(R.id.btn_alter_left).performClick();
        idle(100);
        assertNull(block("motor_0", 0));
        assertEquals(0, BlockCodingActivity.blockCount);
        assertEquals("motor_0", BlockCodingActivity.blockIcons.get(0).getTag());

        // With no blocks left, the same button now offers to delete the cubes.
        click(R.id.btn_stop_alldelete);
        assertEquals(a.getString(R.string.alert_delete_title_all_cubes), text(BlockCodingActivity.alertView, R.id.tv_alert_title));
        BlockCodingActivity.alertView.findViewById(R.id.btn_alter_left).performClick();
        idle(100);
        // All eight rail slots become empty_0 to empty_7.
        for (int i = 0; i < 8; i++) assertEquals("empty_" + i, BlockCodingActivity.blockIcons.get(i).getTag());
        assertFalse(BlockCodingActivity.editMode);       // edit mode ends with the cubes
        Screens.save(a, "16-all-deleted");
        // A tap on a now-empty slot opens the cube sheet, as it does for a new project.
        BoardTest.tap(a, BlockCodingActivity.blockIcons.get(0).railView);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BlockCodingActivity.tempCubesSheet.getState()); // an empty slot offers cubes again
    }

    /** On a device whose language writes decimals with a comma, a confirmed colour comes back when the editor reopens. */
    @Test
    @Config(qualifiers = "+de")
    public void lightingColourKeptWithCommaDecimals() throws Exception {
        // The German locale writes decimals with a comma. After confirm and reopen, the fields
        // must still read 201 50 75.
        open();
        BlockView light = block("lighting_0", 0);
        light.performClick();
        click(R.id.btn_hue_right);
        click(R.id.btn_lighting_action_confirm);
        light.performClick();
        idle(100);
        assertEquals("201 50 75", text(decor, R.id.tv_hue) + " " + text(decor, R.id.tv_saturation) + " " + text(decor, R.id.tv_lightness));
    }
}
