package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrorix.pkekey.MApplication;

/** The kept "connect first" setting of the pairing screen: connect to the box before bonding. */
public class BluetoothSettings {

    private static SharedPreferences prefs() {
        return MApplication.getInstance().getSharedPreferences("bluetooth_settings", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        return prefs().getBoolean("connectFirst", false);
    }

    public static void setEnabled(boolean enabled) {
        prefs().edit().putBoolean("connectFirst", enabled).apply();
    }
}
