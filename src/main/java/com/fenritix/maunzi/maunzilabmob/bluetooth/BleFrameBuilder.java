/*
 * Builds Bluetooth command frames as strings of lowercase hex, two digits per byte, joined in
 * order. buildFrame and buildFrameExtended write the same header for command "21": a prefix on
 * entry 0 only, then entry index, length byte, cube id, column, and a width/count byte. They then
 * append a body from buildBody or buildBodyFour. Callers set sectionLengthTotal before building
 * entry 0, since both builders read that shared static.
 */
package com.fenritix.maunzi.maunzilabmob.bluetooth;

import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

public class BleFrameBuilder {
    /**
     * Read only when building entry 0. %02x pads but never truncates, so values above 255 give
     * more than two digits.
     */
    public static int sectionLengthTotal;

    /**
     * Only "02" is changed, becoming "0200"; every other command comes back unchanged.
     */
    public static String padCommand(String command) {
        switch (command) {
            case "02":
                command += "00";
                break;
        }
        MaunziLogger.logDebugWithTag("TEST", "sendData : " + command);
        return command;
    }

    /**
     * Only command "21" gets a body; any other command is returned as is. Example:
     * sectionLengthTotal 3, entryIndex 0, type "11", column 2, cubeId 1, width 5, value1 10,
     * value2 20 gives "21030021000701020503110a14".
     */
    public static String buildFrame(String command, String type, int entryIndex, int column, int cubeId, int width, int value1, int value2) {
        String frame = command;
        switch (command) {
            case "21":
                // Entry 0 inserts sectionLengthTotal, "00" and the command again before the index
                // byte.
                if (entryIndex == 0) {
                    frame += String.format("%02x", sectionLengthTotal);
                    frame += "00";
                    frame += command;
                }
                frame += String.format("%02x", entryIndex);
                frame += getSecLength(type);
                // Cube id is written before column, the reverse of the parameter order.
                frame += String.format("%02x%02x", cubeId, column);
                // The second byte equals getOpCount(type), but it is written directly here: 3 for
                // "11", 2 for every other type.
                frame += String.format("%02x%02x",
                        type.equals("11") ? width : 0x00,
                        type.equals("11") ? 0x03 : 0x02);
                // The body is 3 bytes for "11" and 2 bytes otherwise, so the length byte is always
                // 4 header bytes plus the body: 4+3 gives "07", 4+2 gives "06".
                frame += buildBody(type, value1, value2);

                break;
        }
        MaunziLogger.logDebug("sendData : " + frame);
        return frame;
    }

    public static String buildFrameExtended(String command, String type, int entryIndex, int column, int cubeId, int width, int value1, int value2, int value3, int value4) {
        String frame = command;
        switch (command) {
            case "21":
                if (entryIndex == 0) {
                    frame += String.format("%02x", sectionLengthTotal);
                    frame += "00";
                    frame += command;
                }
                frame += String.format("%02x", entryIndex);
                // The body is always five bytes, so the length byte is "09" and the count byte 5
                // for every type, as getSecLength and getOpCount give for "19".
                frame += getSecLength("19");
                frame += String.format("%02x%02x", cubeId, column);
                frame += String.format("%02x%02x",
                        type.equals("11") ? width : 0x00, getOpCount("19"));
                frame += buildBodyFour(type, value1, value2, value3, value4);

                break;
        }
        MaunziLogger.logDebug("sendData : " + frame);
        return frame;
    }

    /**
     * Returns the byte written right after the entry index. It is larger by 1 for "11" and by 3
     * for "19" than the default "06".
     */
    public static String getSecLength(String type) {
        MaunziLogger.logDebug("getSecLength type:" + type);
        switch (type) {
            case "11":
                return "07";
            case "19":
                return "09";
            default:
                return "06";
        }
    }

    /**
     * Gives the body size in bytes, counting the type byte itself.
     */
    public static int getOpCount(String type) {
        switch (type) {
            case "11":
                return 3;
            case "19":
                return 5;
            default:
                return 2;
        }
    }

    /**
     * Type byte, then param1, then param2 only for "11". Each parameter fills one byte only while
     * it is in 0 to 255.
     */
    static String buildBody(String type, int param1, int param2) {
        MaunziLogger.logDebug(String.format("setBody op%s, op1:%d, op2:%d", type, param1, param2));
        String data = "";
        data += type;
        data += String.format("%02x", param1);
        if (type.equals("11")) {
            data += String.format("%02x", param2);
        }

        return data;
    }

    /**
     * Always five bytes, whatever the type; for example type "19" with 1, 2, 3, 4 gives
     * "1901020304".
     */
    static String buildBodyFour(String type, int param1, int param2, int param3, int param4) {
        MaunziLogger.logDebug(String.format("setBody op%s, op1:%d, op2:%d, op3:%d, op4:%d", type, param1, param2, param3, param4));
        String data = "";
        data += type;
        data += String.format("%02x", param1);
        data += String.format("%02x", param2);
        data += String.format("%02x", param3);
        data += String.format("%02x", param4);

        return data;
    }
}
