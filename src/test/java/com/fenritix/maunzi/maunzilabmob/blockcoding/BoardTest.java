/*
 * Robolectric tests of the block board. open stores a project and opens it from the project list,
 * and board builds saved boards from short row specs. gesture, tap, dropRail and drag send touch
 * sequences to the decor view at screen points. Assertions read static fields of
 * BlockCodingActivity, such as blockIcons, boardLayout and alertView, along with
 * ProgressSurfaceView.duration. Every check therefore refers to the most recently opened activity.
 * Columns are 40 px and rows 60 px, so a block at column c in row r sits at x 40c and y 60r.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The board opened from the project list, driven by touches dispatched on the window at
 * screen points. The screen is wide enough to show all 30 columns of the board.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the board loads ~70 blocks; native fonts and drawing would take minutes
@Config(qualifiers = "w1600dp-h720dp-land")
public class BoardTest {
    /**
     * Appended to both the project name and the icon entry, matching the data BlockEditTest
     * stores.
     */
    static final String SEP = "/_15984254_I_Z_N_U_A_m";
    static final int COL = 40, ROW = 60; // board_block_width; rail row = icon_rail_height + 2 * iv_block_icon

    static void idle(long ms) {
        // Rounds up to whole 50 ms steps. idle(3000) runs 60 steps, and idle(100) runs two.
        for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Stores one project "Robot" (avt_02) and its board, if any, then taps it in the project list. */
    static BlockCodingActivity open(String saved) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor ed = app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putBoolean("permission_chk_pop", true)
                .putString("MyProject", "Robot" + SEP)
                .putString("MyProject_Icon", app.getPackageName() + ":drawable/avt_02" + SEP);
        // With saved set to null, key 0 stays unset and the project opens as new, with the default
        // cubes.
        if (saved != null) ed.putString("0", saved);
        ed.commit();
        // The list is built directly. Clicking the first child of lay_menu records the Intent for
        // the board, and Screens.start then creates that activity.
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        ((ViewGroup) list.findViewById(R.id.lay_menu)).getChildAt(0).performClick();
        BlockCodingActivity a = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Gives the board 3 s of looper time to finish loading before any assertion.
        idle(3000);
        return a;
    }

    /** A saved board: rows are "tag:firstColumn:lastColumn" (one one-column block per column), null for none. */
    static String board(String rail, String... rows) {
        // The rail and time=0 come first. Blocks follow, numbered from 0 in row order and then
        // column order.
        StringBuilder sb = new StringBuilder("{cubeNameInRail=" + rail + ", time=0");
        int k = 0;
        for (int r = 0; r < rows.length; r++) {
            // A null row still uses up its index, so later rows keep their y. board(rail,
            // "motor_0:2:2", null, "cannon_0:27:27") puts the cannon in row 2, at y 120.
            if (rows[r] == null) continue;
            String[] p = rows[r].split(":");
            // Each column c gives one block from x 40c to 40c + 40 and from y 60r to 60r + 50.
            // "motor_0:0:25" yields 26 blocks at x 0, 40, ... 1000. Motors get the values 0/0, and
            // every other type gets 1/-1.
            for (int c = Integer.parseInt(p[1]); c <= Integer.parseInt(p[2]); c++)
                sb.append(", ").append(k++).append('=').append(p[0]).append('/').append(COL * c).append('/').append(COL * c + COL)
                        .append('/').append(ROW * r).append('/').append(ROW * r + 50).append(p[0].startsWith("motor") ? "/0/0" : "/1/-1");
        }
        return sb.append('}').toString();
    }

    /**
     * Screen coordinates from getLocationOnScreen, which all the touch helpers use directly as
     * event points.
     */
    static int[] screen(View v) {
        int[] p = new int[2];
        v.getLocationOnScreen(p);
        return p;
    }

    /** One finger on the window: DOWN at the first point, MOVEs, UP at the last. */
    static void gesture(Activity a, float[]... points) {
        // The usual ending: the last point is an UP.
        gesture(a, MotionEvent.ACTION_UP, points);
    }

    /** As above, ending with {@code last} (UP, or CANCEL as the system sends it). */
    static void gesture(Activity a, int last, float[]... points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is DOWN, the last point is last, and the points between are MOVE. A
            // single point sends only a DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? last : MotionEvent.ACTION_MOVE;
            // Every event shares the down time, so the views treat them as one gesture.
            MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points[i][0], points[i][1], 0);
            a.getWindow().getDecorView().dispatchTouchEvent(ev);
            ev.recycle();
            // 50 ms between events lets touch timers and animations run.
            idle(50);
        }
        idle(100);
    }

    static void tap(Activity a, View v) {
        int[] p = screen(v);
        // Two points at the same spot, 10 px into the view: DOWN and then UP with no move, a tap.
        gesture(a, new float[]{p[0] + 10, p[1] + 10}, new float[]{p[0] + 10, p[1] + 10});
    }

    /** Drags the rail of cube row {@code row} so its left edge lands in board column {@code col} of row {@code toRow}. */
    static void dropRail(Activity a, int row, int col, int toRow) {
        int[] r = screen(BlockCodingActivity.blockIcons.get(row).railView);
        int[] b = screen(BlockCodingActivity.boardLayout);
        // The finger grips the rail 20 px from its left edge and ends at b[0] + 40 * col + 25.
        // That places the rail's left edge 5 px inside column col, so col 3 gives board x 125. dy
        // moves 60 px for each row of difference.
        float x = r[0] + 20, y = r[1] + 20, dx = b[0] + col * COL + 5 - r[0], dy = (toRow - row) * ROW;
        // A 20 px move, then halfway, then the target twice, so the last MOVE and the UP fall on
        // the same point.
        gesture(a, new float[]{x, y}, new float[]{x + 20, y}, new float[]{x + dx / 2, y + dy / 2}, new float[]{x + dx, y + dy}, new float[]{x + dx, y + dy});
    }

    /** Drags a board block along its row: the finger goes down {@code fromX} px into the block and moves {@code by} px. */
    static void drag(Activity a, View block, float fromX, float by) {
        int[] p = screen(block);
        // The finger stays 20 px below the block's top. fromX picks the grip: the tests use 8 px
        // to move a block and 35 px, near the right edge of a 40 px block, to widen it.
        float x = p[0] + fromX, y = p[1] + 20;
        // Three equal steps of by / 3, with the end point repeated for the UP.
        gesture(a, new float[]{x, y}, new float[]{x + by / 3, y}, new float[]{x + 2 * by / 3, y}, new float[]{x + by, y}, new float[]{x + by, y});
    }

    static List<BlockView> blocks(int row) {
        // Looked up by rail slot on each call, so after a reorder the slot may belong to another
        // cube.
        return BlockCodingActivity.blockIcons.get(row).blocks;
    }

    /**
     * The tags of the rail slots, in order, as strings.
     */
    static List<String> rail() {
        List<String> tags = new ArrayList<>();
        for (BlockIcon icon : BlockCodingActivity.blockIcons) tags.add(icon.getTag().toString());
        return tags;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String alertTitle() {
        // Returns an empty string while no alert is visible, so comparing it with an expected
        // title fails the assertion instead of throwing.
        return BlockCodingActivity.alertView.getVisibility() == View.VISIBLE
                ? ((TextView) BlockCodingActivity.alertView.findViewById(R.id.tv_alert_title)).getText().toString() : "";
    }

    @Test
    public void newProjectGetsDefaultCubesAndSavedProjectComesBack() throws Exception {
        BlockCodingActivity a = open(null);
        assertEquals("Robot", a.getSupportActionBar().getTitle());
        // The toolbar logo must match avt_02 scaled to 45x45, compared pixel by pixel with sameAs.
        Bitmap logo = ((BitmapDrawable) ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getLogo()).getBitmap();
        Bitmap avt02 = BitmapFactory.decodeResource(a.getResources(), R.drawable.avt_02);
        assertTrue(Bitmap.createScaledBitmap(avt02, 45, 45, true).sameAs(logo));
        // A new project's rail has one cube of each of five types and three empty slots. The count
        // shows 5, leaving the empty slots out.
        assertEquals(List.of("motor_0", "lighting_0", "cannon_0", "rotation_0", "angle_0", "empty_0", "empty_1", "empty_2"), rail());
        assertEquals("5", text(a, R.id.tv_project_cube_count));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_blockboard).getVisibility());

        // The saved board puts angle_0 after empty_0 on the rail. Each block's x comes from its
        // saved left value and its y from its saved top value.
        a = open("{0=motor_0/80/120/0/50/50/-30, 1=lighting_0/40/80/60/110/true/120&50&40, 2=cannon_0/0/40/120/170/3/-1,"
                + " 3=angle_0/160/240/240/290/-45/-1, cubeNameInRail=motor_0/lighting_0/cannon_0/empty_0/angle_0/empty_1/empty_2/empty_3, time=7}");
        assertEquals(List.of("motor_0", "lighting_0", "cannon_0", "empty_0", "angle_0", "empty_1", "empty_2", "empty_3"), rail());
        assertEquals("4", text(a, R.id.tv_project_cube_count));
        BlockView motor = blocks(0).get(0), light = blocks(1).get(0), cannon = blocks(2).get(0), angle = blocks(4).get(0);
        // Saved left 80 is column 2.
        assertEquals(2 * COL, motor.getX(), 0);
        assertEquals(0, motor.getY(), 0);
        // Saved 50 and -30 show as 50 at 180 degrees and 30 at 0 degrees: the text holds the
        // magnitude and the rotation holds the sign.
        assertEquals("50", motor.tvBlock1.getText().toString());
        assertEquals(180, motor.imgBlock1.getRotation(), 0);
        assertEquals("30", motor.tvBlock2.getText().toString());
        assertEquals(0, motor.imgBlock2.getRotation(), 0);
        assertTrue(light.blockHelper.lightOn);
        // hsl is kept exactly as saved, here without decimals.
        assertEquals("120&50&40", light.blockHelper.hsl);
        assertEquals(ROW, light.getY(), 0);
        assertEquals("3", cannon.tvBlock1.getText().toString());
        assertEquals("-45", angle.blockHelper.angleValue);
        assertEquals(4 * ROW, angle.getY(), 0);
        // The saved span from 160 to 240 makes a two-column angle, 80 px wide.
        assertEquals(2 * COL, angle.getWidth());
        // time=7 shows as 7s and sets the progress duration to 7000 ms.
        assertEquals("7s", text(a, R.id.tv_project_time));
        assertEquals(7000, ProgressSurfaceView.duration);
    }

    @Test
    public void tapEmptySlotOffersAllowedTypesAndPickFillsIt() throws Exception {
        BlockCodingActivity a = open(null);
        ViewGroup sheet = a.findViewById(R.id.lay_temp_cubes);
        // Slot 5 is empty_0 on a new project.
        tap(a, BlockCodingActivity.blockIcons.get(5).railView);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BlockCodingActivity.tempCubesSheet.getState()); // the sheet shows
        // All five types are offered, motor first.
        assertEquals(5, sheet.getChildCount());
        assertEquals("motor", sheet.getChildAt(0).getTag());
        sheet.getChildAt(0).findViewById(R.id.btn_add_cubes).performClick();
        idle(300);
        // The new cube takes the tapped slot as motor_1, the second motor, and the count rises to
        // 6.
        assertEquals("motor_1", rail().get(5));
        assertEquals("6", text(a, R.id.tv_project_cube_count));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BlockCodingActivity.tempCubesSheet.getState());

        // two motors now: the next empty slot offers the other four types only
        tap(a, BlockCodingActivity.blockIcons.get(6).railView);
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < sheet.getChildCount(); i++) offered.add(sheet.getChildAt(i).getTag());
        // The types are offered in the same order, with motor left out.
        assertEquals(List.of("lighting", "cannon", "rotation", "angle"), offered);
    }

    @Test
    public void railDroppedOnItsRowSnapsToColumnAndSetsTime() throws Exception {
        BlockCodingActivity a = open(null);
        // A drop at column 3 on the motor's own row places one block at x 120, y 0, directly
        // inside boardLayout.
        dropRail(a, 0, 3, 0);
        assertEquals(1, blocks(0).size());
        assertEquals(View.VISIBLE, BlockCodingActivity.playConfirmButton.getVisibility());
        BlockView block = blocks(0).get(0);
        assertEquals(3 * COL, block.getX(), 0);
        assertEquals(0, block.getY(), 0);
        assertEquals(BlockCodingActivity.boardLayout, block.getParent());
        // The block ends at column 4, so the time reads 4s and the duration is 4000 ms.
        assertEquals("4s", text(a, R.id.tv_project_time));
        assertEquals(4000, ProgressSurfaceView.duration);

        dropRail(a, 0, 6, 1); // another cube's row: nothing is placed
        assertEquals(1, blocks(0).size());
        assertEquals(0, blocks(1).size());

        dropRail(a, 4, 29, 4); // a two-column angle would end past column 30
        assertEquals(0, blocks(4).size());
        // Columns 28 and 29 are the last two of the 30.
        dropRail(a, 4, 28, 4); // it still fits in the last two
        assertEquals(28 * COL, blocks(4).get(0).getX(), 0);
        // The angle ends at column 30, so the time reaches 30s.
        assertEquals("30s", text(a, R.id.tv_project_time));
    }

    @Test
    public void powerBudgetWarnsThenRefuses() throws Exception {
        // 52 motors * 7 + 20 cannons * 6 = 484 of 500: inside the warning band
        BlockCodingActivity a = open(board("motor_0/motor_1/cannon_0/cannon_1/lighting_0/lighting_1/angle_0/rotation_0",
                "motor_0:0:25", "motor_1:0:25", "cannon_0:0:19"));
        String nearly = a.getString(R.string.warn_msg1_title), notEnough = a.getString(R.string.warn_msg2_title);
        // The warn button is already visible when the loaded board falls inside the warning band.
        assertEquals(View.VISIBLE, BlockCodingActivity.warnButton.getVisibility());
        tap(a, BlockCodingActivity.warnButton);
        assertEquals(nearly, alertTitle());
        a.findViewById(R.id.btn_alter_right).performClick();
        idle(100);

        dropRail(a, 7, 26, 7); // 490: placed, with the warning, and the time runs to its end
        assertEquals(1, blocks(7).size());
        assertEquals(nearly, alertTitle());
        // The rotation at column 26 spans two columns and ends at 28. That is later than the
        // motors, which end at 26, and the cannons, which end at 20.
        assertEquals("28s", text(a, R.id.tv_project_time));
        a.findViewById(R.id.btn_alter_right).performClick();
        idle(100);

        // The child count is kept to show that a refused drop adds no view.
        int onBoard = BlockCodingActivity.boardLayout.getChildCount();
        dropRail(a, 1, 27, 1); // 497 would leave less than 7: refused
        assertEquals(notEnough, alertTitle());
        // motor_1 still has its 26 blocks.
        assertEquals(26, blocks(1).size());
        assertEquals(onBoard, BlockCodingActivity.boardLayout.getChildCount());
        a.findViewById(R.id.btn_alter_right).performClick();
        idle(100);

        blocks(7).get(0).performLongClick(); // edit mode: delete the rotation block, then done
        blocks(7).get(0).deleteButton.performClick();
        // playConfirmButton works as done here and ends edit mode.
        BlockCodingActivity.playConfirmButton.performClick();
        idle(100);
        dropRail(a, 1, 27, 1); // 491: the refused spot takes the block now
        assertEquals(27, blocks(1).size());
    }

    @Test
    public void blocksMoveAlongTheirRowAndMotorsWiden() throws Exception {
        // A motor at column 2, row 1 empty, and a cannon at column 27 of row 2.
        BlockCodingActivity a = open(board("motor_0/lighting_0/cannon_0/rotation_0/angle_0/empty_0/empty_1/empty_2",
                "motor_0:2:2", null, "cannon_0:27:27"));
        // Adds a second motor at column 8. m1 is the loaded block at column 2 and m2 is the new
        // block at column 8.
        dropRail(a, 0, 8, 0);
        BlockView m1 = blocks(0).get(0), m2 = blocks(0).get(1), cannon = blocks(2).get(0);

        // Gripped 8 px in and moved 80 px, the block goes from column 2 to column 4.
        drag(a, m1, 8, 2 * COL);
        assertEquals(4 * COL, m1.getX(), 0);
        assertEquals(0, m1.getY(), 0);
        drag(a, m1, 8, 4 * COL); // onto m2: back
        assertEquals(4 * COL, m1.getX(), 0);
        drag(a, m1, 8, -6 * COL); // past the left edge: the first column
        assertEquals(0, m1.getX(), 0);

        drag(a, m2, 35, 25); // right edge to 60 px: snaps to two columns
        assertEquals(8 * COL, m2.getX(), 0);
        // Two columns, 80 px.
        assertEquals(2 * COL, m2.getWidth());
        assertEquals("28s", text(a, R.id.tv_project_time)); // the cannon still ends last
        int[] p = screen(m2);
        // 46 points half a column apart, starting 75 px into m2 and stopping after 42 steps. The
        // right edge goes from x 400 to 400 + 840 = 1240, past 1200 where column 30 ends, and the
        // last four points repeat the end.
        float[][] edge = new float[46][];
        for (int i = 0; i < edge.length; i++) edge[i] = new float[]{p[0] + 75 + Math.min(i, 42) * COL / 2f, p[1] + 20};
        gesture(a, edge); // the right edge pulled past column 30 at a finger's pace: refused, the width comes back
        assertEquals(2 * COL, m2.getWidth());
        assertEquals("28s", text(a, R.id.tv_project_time));
        drag(a, cannon, 8, 3 * COL); // towards column 31: the 30-column limit ends the drag at the last column
        // 29 * 40 = 1160, the last column.
        assertEquals(29 * COL, cannon.getX(), 0);
        assertEquals("30s", text(a, R.id.tv_project_time));
        drag(a, cannon, 35, -60); // other types do not widen
        assertEquals(COL, cannon.getWidth());

        m1.performLongClick(); // edit mode: delete the moved block, then done
        m1.deleteButton.performClick();
        BlockCodingActivity.playConfirmButton.performClick();
        idle(100);
        dropRail(a, 0, 0, 0); // its column is free again
        // The newly dropped block is last in the list, at x 0.
        assertEquals(0, blocks(0).get(blocks(0).size() - 1).getX(), 0);
    }

    @Test
    public void gestureCancelledBySystemEndsLikeARelease() throws Exception {
        BlockCodingActivity a = open(board("motor_0/lighting_0/cannon_0/rotation_0/angle_0/empty_0/empty_1/empty_2", "motor_0:2:2"));
        BlockView m = blocks(0).get(0);
        int[] p = screen(m);
        float y = p[1] + 20;
        int cancel = MotionEvent.ACTION_CANCEL;
        // CANCEL replaces UP as the last event. Gripped 8 px in and moved 42 px, the block goes
        // from x 80 to 122 and snaps to column 3, at x 120.
        gesture(a, cancel, new float[]{p[0] + 8, y}, new float[]{p[0] + 30, y}, new float[]{p[0] + 50, y}, new float[]{p[0] + 50, y});
        assertEquals(3 * COL, m.getX(), 0); // snapped to its column
        assertEquals(View.INVISIBLE, BlockCodingActivity.verticalHintingBoard.getVisibility());

        p = screen(m);
        // Gripped 35 px in and moved 25 px, the block widens to two columns and ends at column 5,
        // which gives 5s.
        gesture(a, cancel, new float[]{p[0] + 35, y}, new float[]{p[0] + 45, y}, new float[]{p[0] + 60, y}, new float[]{p[0] + 60, y});
        assertEquals(2 * COL, m.getWidth()); // the widening snaps to two columns
        assertEquals("5s", text(a, R.id.tv_project_time));

        // Counted before a rail drag of 180 px to the right that ends in CANCEL.
        int layer = BlockCodingActivity.blockBoardLayout.getChildCount();
        int[] r = screen(BlockCodingActivity.blockIcons.get(0).railView);
        gesture(a, cancel, new float[]{r[0] + 20, r[1] + 20}, new float[]{r[0] + 60, r[1] + 20}, new float[]{r[0] + 200, r[1] + 20});
        assertEquals(layer, BlockCodingActivity.blockBoardLayout.getChildCount()); // the dragged rail does not stay over the board
    }
}
