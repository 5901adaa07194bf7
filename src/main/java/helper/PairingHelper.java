package helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrorix.pkekey.MApplication;

/** Keeps the key derived while clearing a box's remotes, per box, with the phone's uuid. */
public class PairingHelper {
    private final SharedPreferences prefs =
            MApplication.getInstance().getSharedPreferences("pairing_keys", Context.MODE_PRIVATE);

    public void saveKey(String uuid, String key, String deviceId) {
        prefs.edit().putString(deviceId, uuid + ":" + key).apply();
    }
}
