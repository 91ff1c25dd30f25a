/*
 * Builds Bluetooth frames from fixed arguments and compares the hex strings. sectionLengthTotal is
 * a static that the first block's header reads, so it is set before any frame is built; padCommand
 * turns "02" into "0200" and leaves "22" as it is.
 */
package com.fenritix.maunzi.maunzilabmob.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BleFrameBuilderTest {

    /** Only the first block's frame carries the header (total section length, "00", "21"); both builders write the cube id before the column. */
    @Test
    public void blockFrames() {
        BleFrameBuilder.sectionLengthTotal = 3;
        assertEquals("21030021000701020503110a14", BleFrameBuilder.buildFrame("21", "11", 0, 2, 1, 5, 10, 20));
        assertEquals("21010603040002145a", BleFrameBuilder.buildFrame("21", "14", 1, 4, 3, 1, 90, -1));
        assertEquals("210300210009080400051902ff8000", BleFrameBuilder.buildFrameExtended("21", "19", 0, 4, 8, 1, 2, 255, 128, 0));
        // Any type's extended frame announces its five-byte body: length 9, count 5.
        assertEquals("2101090804030511020a1400", BleFrameBuilder.buildFrameExtended("21", "11", 1, 4, 8, 3, 2, 10, 20, 0));
        assertEquals("0200", BleFrameBuilder.padCommand("02"));
        assertEquals("22", BleFrameBuilder.padCommand("22"));
    }
}
