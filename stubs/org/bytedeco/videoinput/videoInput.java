// Stand-in for the camera library's Windows-only camera list (videoInput); plain replacement so the program runs without the hardware.
// One camera is listed only when -Dccm.standin.connected=true.
package org.bytedeco.videoinput;

import org.bytedeco.javacpp.BytePointer;

public class videoInput {
    private static final String[] NAMES = { "IZONE camera stand-in" };

    public static int listDevices() {
        return Boolean.getBoolean("ccm.standin.connected") ? NAMES.length : 0;
    }

    public static BytePointer getDeviceName(int deviceId) {
        return new BytePointer(deviceId >= 0 && deviceId < listDevices() ? NAMES[deviceId] : "");
    }
}
