package com.fenritix.maunzi.maunzilabmob.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.Screens;
import com.fenritix.maunzi.maunzilabmob.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilabmob.util.BleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.robot.StandInBleClient;
import standin.robot.StandInRobot;

/** The block coding screen plays its board on the stand-in robot over BLE. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class RobotTest {
    /**
     * TimeZone.setDefault changes the whole JVM, so the starting zone is kept here for
     * restoreZone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Opens a saved project (motor, lighting, cannon blocks) the way the project list's tap does.
     * With no robot given, the app's own client (RxBleClient.create) stays.
     */
    private static BlockCodingActivity openProject(StandInRobot... inRange) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The static client is replaced only when robots are given.
        if (inRange.length > 0) BleManager.rxBleClient = new StandInBleClient(inRange);
        BleManager.connected = false; // a static that outlives an earlier test; the app starts with false
        // An enabled adapter and coarse location permission let play go on to scanning.
        shadowOf(BleManager.bluetoothAdapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Positions come from the board's own dimensions, so the saved pixels fall on grid cells
        // at any density; for example the motor spans 0 to 2 * col, which is two columns.
        int row = app.getResources().getDimensionPixelSize(R.dimen.board_block_height)
                + app.getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        int col = app.getResources().getDimensionPixelSize(R.dimen.board_block_width);
        // motor_0 at column 0, two columns wide; cannon_0 at column 2; lighting_0 (on, red) at column 3.
        String saved = "{time=5, cubeNameInRail=motor_0/lighting_0/cannon_0/rotation_0/angle_0/empty_0/empty_1/empty_2"
                + ", 0=motor_0/0/" + 2 * col + "/0/" + row + "/-50/30"
                + ", 1=cannon_0/" + 2 * col + "/" + 3 * col + "/" + 2 * row + "/" + 3 * row + "/3/-1"
                + ", 2=lighting_0/" + 3 * col + "/" + 4 * col + "/" + row + "/" + 2 * row + "/true/0&100&50}";
        // Key "0" matches the project_ID extra below.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("0", saved).commit();
        Intent intent = new Intent(app, BlockCodingActivity.class);
        intent.putExtra("project_title", "robot");
        intent.putExtra("project_icon_ID", R.drawable.avt_01);
        intent.putExtra("project_ID", "0");
        BlockCodingActivity activity = Screens.start(intent);
        idle(2000);
        return activity;
    }

    private static void idle(long ms) {
        // One idleFor runs every task that falls due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper alongside real time (the scan timer is a thread) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 8 s of real time; each round sleeps 50 ms and then moves the looper 50
        // ms, so both the thread and posted work can progress.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle(50);
        }
        // Fails the test if the condition never held within the time.
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> cubeLabels(View bluetooth) {
        ViewGroup row = bluetooth.findViewById(R.id.lay_connected_cubes_down);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Each entry of the cube row keeps its label as child 1.
            labels.add(((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return labels;
    }

    @Test
    public void playSendsTheBoardToTheRobot() throws Exception {
        // The timer text checked below is read under this half-hour offset zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a phone at UTC+5:30
        BlockCodingActivity activity = openProject();
        View play = activity.findViewById(R.id.btn_paly_confirm);
        View bluetooth = activity.findViewById(R.id.lay_bluetooth);

        // No robot in range, with the app's own client on a phone with location on and coarse
        // location granted: the scan starts (no permission failure); after 10 s the "none" alert
        // shows; 1.5 s later the views close and the action bar comes back.
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
        play.performClick();
        assertEquals(View.VISIBLE, bluetooth.getVisibility());
        // The scan starts off the main looper, so the test waits until the shadow scanner has a
        // callback.
        await(() -> !shadowOf(BleManager.bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        idle(10_000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert_none_maunzi).getVisibility());
        assertEquals(View.VISIBLE, bluetooth.getVisibility());
        idle(1500);
        assertNotEquals(View.VISIBLE, bluetooth.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.alert_none_maunzi).getVisibility());
        assertTrue(BlockCodingActivity.actionBar.isShowing());

        // The robot (motor A, lighting A, cannon A) is switched on; earbuds are found after it.
        StandInRobot robot = new StandInRobot("MAUNZI", "0A:00:00:00:00:01", 1, 7, 9);
        StandInRobot earbuds = new StandInRobot("Buds", "0A:00:00:00:00:02");
        // Lists the robot before the earbuds, and only the robot is expected to connect.
        BleManager.rxBleClient = new StandInBleClient(robot, earbuds);
        play.performClick();
        await(robot::isConnected);
        assertFalse(earbuds.isConnected());
        idle(3000);
        // After connecting, the only frame written is "0200".
        assertEquals(Arrays.asList("0200"), robot.framesWritten);
        assertEquals(Arrays.asList("motor cube", "lighting cube", "cannon cube"), cubeLabels(bluetooth));
        Screens.save(activity, "19-cubes");

        // Confirm: one "21" frame per block, in column order, with the robot's cube ids and the
        // board's total block seconds (7 + 6 + 9 = 0x16) in the first.
        bluetooth.findViewById(R.id.btn_connect_bluetooth_confirm).performClick();
        assertEquals(Arrays.asList("0200",
                "2116002100070100020311e232",   // motor, column 0, cube 1, 2 columns, 256-30 and 50
                "210106090200021b03",           // cannon, column 2, cube 9, 3 shots
                "210209070300051902ff0000"),    // lighting, cube 7, column 3, on, red
                robot.framesWritten);

        // 2.5 s later play starts ("22"); stop sends "24" at once and disconnects 2 s later, without
        // holding the UI thread. Play again 8 s after the connect: the first connect's 10 s check
        // leaves the new connection up.
        Handler main = new Handler(Looper.getMainLooper());
        long[] stopTap = new long[1];
        List<Boolean> upAfterStop = new ArrayList<>();
        main.postDelayed(() -> {
            // Measures how long the stop click holds the main thread in real time.
            stopTap[0] = System.nanoTime();
            play.performClick();
            stopTap[0] = System.nanoTime() - stopTap[0];
        }, 2500 + 500);
        // One second after the stop the robot is still connected, because the disconnect waits 2
        // s.
        main.postDelayed(() -> upAfterStop.add(robot.isConnected()), 2500 + 1500);
        main.postDelayed(play::performClick, 2500 + 3000);
        idle(2500 + 3000);
        // Under one second shows that the stop did not block for its 2 s delay.
        assertTrue(stopTap[0] < 1_000_000_000L);
        assertEquals(Arrays.asList(true), upAfterStop);
        // After "0200" and the three block frames come "22" for play and "24" for stop.
        assertEquals(Arrays.asList("22", "24"), robot.framesWritten.subList(4, 6));
        await(robot::isConnected);
        idle(3000);
        // Three seconds on, the first connect's 10 s check has passed and the new connection is
        // still up.
        assertTrue(robot.isConnected());
        assertEquals(3, cubeLabels(bluetooth).size());

        // Confirm sends the same frames; 2.5 s later play starts and the time line runs to the end
        // of the 5 s rail, which sends "24" and 2 s later disconnects.
        bluetooth.findViewById(R.id.btn_connect_bluetooth_confirm).performClick();
        List<String> midway = new ArrayList<>();
        main.postDelayed(() -> midway.add(
                ((TextView) activity.findViewById(R.id.tv_time)).getText().toString()), 2500 + 2500);
        idle(2500 + 6000);
        assertEquals("00:02", midway.get(0).substring(0, 5)); // about 2.5 s into the rail
        // The second run repeats the first six frames: "0200", three block frames, "22" and "24".
        assertEquals(robot.framesWritten.subList(0, 6), robot.framesWritten.subList(6, 12));
        assertTrue(robot.isConnected());
        idle(2000);
        // Two seconds after the rail's end sent "24", the robot disconnects and the action bar
        // shows again.
        assertFalse(robot.isConnected());
        assertFalse(BleManager.connected);
        assertTrue(BlockCodingActivity.actionBar.isShowing());
    }

    @Test
    public void severalRobotsAreListedAndTheLastIsOfferedAgain() throws Exception {
        StandInRobot first = new StandInRobot("MZ01", "0A:00:00:00:00:03", 1, 3);
        // A 14-character name, used to check what the app stores and shows for long names.
        StandInRobot second = new StandInRobot("MZ0123456789AB", "0A:00:00:00:00:04", 2, 7, 8);
        BlockCodingActivity activity = openProject(first, second);
        View play = activity.findViewById(R.id.btn_paly_confirm);
        View bluetooth = activity.findViewById(R.id.lay_bluetooth);
        ScanListView list = activity.findViewById(R.id.lay_scanlist);
        LastWindowView lastWindow = activity.findViewById(R.id.lay_lastwindow);

        // Two robots found: the scan list's grid shows both.
        play.performClick();
        idle(500);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertNotEquals(View.VISIBLE, bluetooth.getVisibility());
        RecyclerView grid = list.findViewById(R.id.list_window);
        assertEquals(2, grid.getAdapter().getItemCount());
        Screens.save(activity, "20-list");

        // Pick the second, then refresh: nothing is picked in the new list, so "use" connects none.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        list.findViewById(R.id.btn_refresh).performClick();
        idle(500);
        list.findViewById(R.id.btn_use).performClick();
        idle(500);
        assertFalse(first.isConnected() || second.isConnected());

        // Pick the second and "use": it connects, is remembered (a long name by its first 13
        // characters), and its cube list follows.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The selected field shows the full name.
        assertEquals("MZ0123456789AB", ((TextView) list.findViewById(R.id.sel_win)).getText().toString());
        list.findViewById(R.id.btn_use).performClick();
        idle(3000);
        assertTrue(second.isConnected());
        assertFalse(first.isConnected());
        // Stores the name cut to its first 13 characters, then "/" and the address.
        assertEquals("MZ0123456789A/0A:00:00:00:00:04", PreferenceManager.getDefaultSharedPreferences(activity).getString("last_window", ""));
        assertEquals(View.VISIBLE, bluetooth.getVisibility());
        assertEquals(Arrays.asList("motor cube", "lighting cube A", "lighting cube B"), cubeLabels(bluetooth));
        Screens.save(activity, "20-cubes");

        // Back, then play again: the last robot is offered; "select another" opens the list.
        bluetooth.findViewById(R.id.btn_back).performClick();
        // Back disconnects at once.
        assertFalse(second.isConnected());
        idle(500);
        play.performClick();
        idle(500);
        assertEquals(View.VISIBLE, lastWindow.getVisibility());
        // The stored 13-character name is shown with spaces between groups.
        assertEquals("MZ 012 34 56 789A", ((TextView) lastWindow.findViewById(R.id.txt_last_window)).getText().toString());
        Screens.save(activity, "20-last-window");
        lastWindow.findViewById(R.id.btn_sel_another).performClick();
        idle(500);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());

        // Back, play, and OK reconnects to the remembered robot, whose cube list shows again.
        // Back and play again: that offer stays up past the first OK's 7 s, and its OK reconnects.
        list.findViewById(R.id.btn_back).performClick();
        play.performClick();
        idle(500);
        lastWindow.findViewById(R.id.btn_ok).performClick();
        idle(3000);
        assertTrue(second.isConnected());
        // Every connection writes "0200", so two connections give two frames.
        assertEquals(Arrays.asList("0200", "0200"), second.framesWritten);
        assertEquals(3, cubeLabels(bluetooth).size());
        bluetooth.findViewById(R.id.btn_back).performClick();
        idle(500);
        play.performClick();
        // 5.5 s here plus the earlier 0.5 s outlast the first OK's 7 s wait, and the offer is
        // still shown.
        idle(5500);
        assertEquals(View.VISIBLE, lastWindow.getVisibility());
        lastWindow.findViewById(R.id.btn_ok).performClick();
        idle(3000);
        assertEquals(Arrays.asList("0200", "0200", "0200"), second.framesWritten);

        // Confirm plays on it (no cannon cube, so two blocks are sent); stop during play sends "24"
        // and disconnects.
        bluetooth.findViewById(R.id.btn_connect_bluetooth_confirm).performClick();
        new Handler(Looper.getMainLooper()).postDelayed(play::performClick, 2500 + 1000);
        idle(2500 + 2000);
        // Three "0200" frames, two block frames, then "22" and "24" make seven.
        assertEquals(7, second.framesWritten.size());
        assertEquals(Arrays.asList("22", "24"), second.framesWritten.subList(5, 7));
        assertFalse(second.isConnected());
        // The first robot never received a frame.
        assertTrue(first.framesWritten.isEmpty());

        // The remembered robot is switched off after the offer shows: OK waits 7 s for it, then
        // the "none" alert shows and the offer closes.
        play.performClick();
        idle(500);
        // The new client lists only the first robot, so the remembered one is no longer found.
        BleManager.rxBleClient = new StandInBleClient(first);
        lastWindow.findViewById(R.id.btn_ok).performClick();
        // OK waits the full 7 s before giving up.
        idle(7000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert_none_maunzi).getVisibility());
        idle(1500);
        assertNotEquals(View.VISIBLE, lastWindow.getVisibility());
        // The offer closes 1.5 s after the alert, and the action bar shows again.
        assertTrue(BlockCodingActivity.actionBar.isShowing());
    }
}
