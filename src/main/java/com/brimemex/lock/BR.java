/*
 * Fixed integer ids for bindable property names, numbered 0 to 24 in alphabetical order.
 * InnerBrLookup in DataBinderMapperImpl maps each of these same numbers back to its name, so the
 * two tables must change together.
 */
package com.brimemex.lock;

public class BR {
    /**
     * Id 0 is the data binding library's reserved id meaning every property, used when a whole
     * object reports a change at once.
     */
    public static final int _all = 0;
    public static final int batteryLevel = 1;
    public static final int connected = 2;
    public static final int firmwareRevision = 3;
    public static final int group = 4;
    public static final int hardwareRevision = 5;
    public static final int lastStatusDate = 6;
    public static final int lastStatusLocked = 7;
    public static final int lastStatusTime = 8;
    public static final int lock = 9;
    public static final int model = 10;
    public static final int name = 11;
    public static final int otaActive = 12;
    public static final int otaAvailable = 13;
    public static final int otaComplete = 14;
    public static final int otaProgress = 15;
    public static final int otaStarting = 16;
    public static final int pairingMode = 17;
    public static final int powerMode = 18;
    public static final int proxInRange = 19;
    public static final int proxModeActivationDistance = 20;
    public static final int proxModeEnabled = 21;
    public static final int rssi = 22;
    public static final int serialNumber = 23;
    public static final int viewModel = 24;
}
