/*
 * Writes to Android's log, with info lines under the fixed tag and debug lines under the caller's
 * tag.
 */
package util;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "pkekey";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
