package store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one user store: the signed-in user and the app's switches (the box guide, the function
 * settings, the RSSI upload). Every name that callers pass opens this same store.
 */
public class DeviceConfig {
    private final SharedPreferences prefs;

    private DeviceConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("device_config", Context.MODE_PRIVATE);
    }

    public static DeviceConfig getInstance(Context context, String name) {
        return new DeviceConfig(context);
    }

    /** The signed-in user's id; empty when nobody is signed in. */
    public String getUserId() {
        return prefs.getString("userId", "");
    }

    public void setUserId(String userId) {
        prefs.edit().putString("userId", userId).apply();
    }

    public boolean isShowGuide() {
        return prefs.getBoolean("showGuide", true);
    }

    public void setShowGuide(boolean showGuide) {
        prefs.edit().putBoolean("showGuide", showGuide).apply();
    }

    public boolean isFunctionEnabled() {
        return prefs.getBoolean("functionEnabled", false);
    }

    public void setFunctionEnabled(boolean enabled) {
        prefs.edit().putBoolean("functionEnabled", enabled).apply();
    }

    public boolean isUploadRssi() {
        return prefs.getBoolean("uploadRssi", false);
    }

    public void setUploadRssi(boolean uploadRssi) {
        prefs.edit().putBoolean("uploadRssi", uploadRssi).apply();
    }
}
