// Stand-in for the camera library's Windows-only camera list (videoInput); plain replacement so the program runs without the hardware.
// One camera is listed only when -Dccm.standin.connected=true.
package org.bytedeco.javacpp;

public class videoInputLib$videoInput {
    private static final String[] NAMES = { "IZONE camera stand-in" };

    /** A device name as returned by getDeviceName. */
    public static class Name {
        private final String value;
        public Name(String value) { this.value = value; }
        public String getString() { return value; }
    }

    public static int listDevices() {
        return Boolean.getBoolean("ccm.standin.connected") ? NAMES.length : 0;
    }

    public static Name getDeviceName(int deviceId) {
        return new Name(deviceId >= 0 && deviceId < listDevices() ? NAMES[deviceId] : "");
    }
}
