/*
 * Prefixes messages or class simple names, capping long results at 29 characters; both log methods
 * ignore their input.
 */
package com.pelrivia.sdk.util;

public class LogUtils {

    private static final int PREFIX_LENGTH = 11;

    public static String formatMessage(String message) {
        // A 25-character message exceeds 19, so only its first 18 characters follow the
        // 11-character prefix.
        if (message.length() > 30 - PREFIX_LENGTH) {
            return "## BEACONS " + message.substring(0, 30 - PREFIX_LENGTH - 1);
        } else {
            return "## BEACONS " + message;
        }
    }

    public static String formatTag(Class aClass) {
        return LogUtils.formatMessage(aClass.getSimpleName());
    }

    // Logging is disabled in this build
    public static void logError(String tag, String text) {
    }

    // Logging is disabled in this build
    public static void logDebug(String tag, String text) {
    }

}
