package com.fenritix.maunzi.maunzilabmob.util;

import static org.junit.Assert.assertEquals;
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

    /** The robot's answer to "0200" fills each cube type's count and ids, in motor, angle, rotation, lighting, cannon order. */
    @Test
    public void cubeListAnswerIsParsedPerChannel() {
        StandInRobot robot = new StandInRobot("MZ01", "0A:00:00:00:00:05", 1, 2, 4, 5, 7, 8, 10);
        BleManager.rxBleClient = new StandInBleClient(robot);
        BleManager.connected = false;
        BleManager ble = ApplicationManuziLAB.appHelper;
        ble.setConnectedListener(() -> { });
        ble.setDisconnectListener(() -> { });

        ble.connect(robot.getMacAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BleManager.connected);
        ble.sendData("0200");

        assertEquals(Arrays.asList(2, 1, 1, 2, 1), Arrays.asList(BleManager.channelLengths[0], BleManager.channelLengths[1],
                BleManager.channelLengths[2], BleManager.channelLengths[3], BleManager.channelLengths[4]));
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(4), Arrays.asList(5), Arrays.asList(7, 8), Arrays.asList(10)),
                ble.parsedChannelValues);
        assertTrue(BleManager.dataComplete);
        ble.disconnect(0);
    }
}
