package com.fenritix.maunzi.maunzilabmob.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenritix.maunzi.maunzilabmob.fitstandmain.ApplicationManuziLAB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.robot.StandInBleClient;
import standin.robot.StandInRobot;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    /**
     * The robot's answer to "0200" fills each cube type's count and ids, in motor, angle, rotation,
     * lighting, cannon order; on each connection it is complete only once every channel has come.
     */
    @Test
    public void cubeListAnswerIsParsedPerChannel() {
        // Cube ids map to types by (id - 1) / 2: ids 1 and 2 are motors, 4 angle, 5 rotation, 7
        // and 8 lighting, and 10 cannon. This gives the counts 2, 1, 1, 2, 1 expected below.
        StandInRobot robot = new StandInRobot("MZ01", "0A:00:00:00:00:05", 1, 2, 4, 5, 7, 8, 10);
        BleManager.rxBleClient = new StandInBleClient(robot);
        // Static state is set here rather than relied on from whatever an earlier test left.
        BleManager.connected = false;
        BleManager ble = ApplicationManuziLAB.bleManager;
        ble.setConnectedListener(() -> { });
        ble.setDisconnectListener(() -> { });

        // The values asserted after the loop are those of a single answer, so the second
        // connection must not add to what the first one parsed.
        for (int connection = 0; connection < 2; connection++) {
            ble.connect(robot.getMacAddress());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(BleManager.connected);
            ble.sendData("0200");
            // runOneTask leaves the other three posted channel frames queued, so dataComplete must
            // still be false.
            shadowOf(Looper.getMainLooper()).runOneTask(); // the first packet: motors and lighting
            assertFalse(BleManager.dataComplete);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(BleManager.dataComplete);
            ble.disconnect(0);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList(2, 1, 1, 2, 1), Arrays.asList(BleManager.channelLengths[0], BleManager.channelLengths[1],
                BleManager.channelLengths[2], BleManager.channelLengths[3], BleManager.channelLengths[4]));
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(4), Arrays.asList(5), Arrays.asList(7, 8), Arrays.asList(10)),
                ble.parsedChannelValues);
    }

    /** A frame before any connection is skipped; each disconnect of repeated connects is reported once. */
    @Test
    public void framesWaitForAConnectionAndEachDisconnectIsReportedOnce() {
        StandInRobot robot = new StandInRobot("MZ01", "0A:00:00:00:00:06", 1);
        BleManager.rxBleClient = new StandInBleClient(robot);
        BleManager.connected = false;
        BleManager.writeCharacteristic = null; // as at app start, before any connection
        BleManager ble = ApplicationManuziLAB.bleManager;
        // This must return without throwing even though writeCharacteristic is still null.
        ble.sendData("24"); // skipped: nothing is connected

        // A one-element array, so the lambda below can increment a count that a captured local
        // could not.
        int[] disconnects = {0};
        ble.setConnectedListener(() -> { });
        ble.setDisconnectListener(() -> disconnects[0]++);
        for (int i = 1; i <= 2; i++) {
            ble.connect(robot.getMacAddress());
            shadowOf(Looper.getMainLooper()).idle();
            // Because DISCONNECTED is delivered only during the idle, the count is checked after
            // it. After round i it must be exactly i, so a listener firing twice in the second
            // round would show up as 3.
            ble.disconnect(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, disconnects[0]);
        }
    }
}
