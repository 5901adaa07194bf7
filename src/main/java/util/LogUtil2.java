/*
 * Writes one debug line to Android's log under the caller's tag.
 */
package util;

import android.util.Log;

public class LogUtil2 {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
