package com.pelrivia.sdk.util;

import android.bluetooth.BluetoothAdapter;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * A colour is dark when its relative luminance is below one half, so light text reads on it.
     */
    public static boolean isDark(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.5;
    }

    /**
     * False on a device without Bluetooth.
     */
    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
