package com.fenritix.maunzi.maunzilabmob.bluetooth;

import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

/**
 * Builds command frames as lowercase hex strings, two characters per byte. Every %02x value must
 * be 0–255 to stay two digits; negatives print as eight.
 */
public class BleFrameBuilder {
    public static int deviceId;

    /**
     * "02" becomes "0200"; every other command is returned unchanged.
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
     * Only command "21" gets a body; any other command is returned as is. Example: deviceId 3,
     * deviceIndex 0, type "11", window 2, context 1, param1 5, param2 10, dataType 20 gives
     * "21030021000701020503110a14".
     */
    public static String buildFrame(String command, String type, int deviceIndex, int window, int context, int param1, int param2, int dataType) {
        String frame = command;
        switch (command) {
            case "21":
                // Device index 0 inserts deviceId, "00" and the command again before the index
                // byte.
                if (deviceIndex == 0) {
                    frame += String.format("%02x", deviceId);
                    frame += "00";
                    frame += command;
                }
                frame += String.format("%02x", deviceIndex);
                frame += getSecLength(type);
                // Context comes before window here, the reverse of buildFrameExtended.
                frame += String.format("%02x%02x", context, window);
                // The count byte, 3 for "11" and 2 otherwise, matches the body length buildBody
                // produces for that type.
                frame += String.format("%02x%02x",
                        type.equals("11") ? param1 : 0x00,
                        type.equals("11") ? 0x03 : 0x02);
                frame += buildBody(type, param2, dataType);

                break;
        }
        MaunziLogger.logDebug("sendData : " + frame);
        return frame;
    }

    public static String buildFrameExtended(String command, String type, int deviceIndex, int context, int window, int param2, int param3, int param1, int param4, int param5) {
        String frame = command;
        switch (command) {
            case "21":
                if (deviceIndex == 0) {
                    frame += String.format("%02x", deviceId);
                    frame += "00";
                    frame += command;
                }
                frame += String.format("%02x", deviceIndex);
                // The body is always five bytes, so the length byte is "09" and the count byte 5
                // for every type, as getSecLength and getOpCount give for "19".
                frame += getSecLength("19");
                // Window comes before context here.
                frame += String.format("%02x%02x", window, context);
                frame += String.format("%02x%02x",
                        type.equals("11") ? param2 : 0x00, getOpCount("19"));
                frame += buildBodyFour(type, param3, param1, param4, param5);

                break;
        }
        MaunziLogger.logDebug("sendData : " + frame);
        return frame;
    }

    /**
     * Returns the byte written right after the device index. It is larger by 1 for "11" and by 3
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
