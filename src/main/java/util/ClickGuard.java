package util;

import android.os.SystemClock;
import android.text.TextUtils;

import store.DeviceConfig;

/** Drops taps that follow another within half a second, and tells whether a user is signed in. */
public class ClickGuard {
    public static final long MIN_INTERVAL_MS = 500;
    private static long lastClick = -MIN_INTERVAL_MS;

    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClick < MIN_INTERVAL_MS;
        if (!fast) {
            lastClick = now;
        }
        return fast;
    }

    public static boolean isLoggedIn(DeviceConfig config) {
        return config != null && !TextUtils.isEmpty(config.getUserId());
    }
}
