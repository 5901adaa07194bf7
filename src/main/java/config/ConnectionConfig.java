package config;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import util.HexUtil;

/**
 * The stored settings of the connected key box: its address, its type and version, the chosen
 * sounds, the RSSI values, the RSSI map from the server, and the pairing seed. Every instance reads
 * the same store.
 */
public class ConnectionConfig {
    private final SharedPreferences prefs;

    public ConnectionConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("connection_config", Context.MODE_PRIVATE);
    }

    public String getMacAddress() {
        return prefs.getString("macAddress", null);
    }

    public void setMacAddress(String macAddress) {
        prefs.edit().putString("macAddress", macAddress).apply();
    }

    /** The box is known by its address. */
    public String getDeviceId() {
        return getMacAddress();
    }

    public String getDeviceVersion() {
        return prefs.getString("deviceVersion", "");
    }

    public String getType() {
        return prefs.getString("type", "");
    }

    public boolean isAdvancedSupported() {
        return prefs.getBoolean("advancedSupported", false);
    }

    public boolean isAdvancedEnabled() {
        return prefs.getBoolean("advancedEnabled", false);
    }

    public int getUnlockSound() {
        return prefs.getInt("unlockSound", 0);
    }

    public void setUnlockSound(int sound) {
        prefs.edit().putInt("unlockSound", sound).apply();
    }

    public int getLockSound() {
        return prefs.getInt("lockSound", 0);
    }

    public void setLockSound(int sound) {
        prefs.edit().putInt("lockSound", sound).apply();
    }

    public void setOpenRssi(int rssi) {
        prefs.edit().putInt("openRssi", rssi).apply();
    }

    public void setCloseRssi(int rssi) {
        prefs.edit().putInt("closeRssi", rssi).apply();
    }

    public void setRemoteTypeName(String name) {
        prefs.edit().putString("remoteTypeName", name).apply();
    }

    /** The RSSI map as the server sent it; "{}" when none is stored. */
    public String getRssiMapJson() {
        return prefs.getString("rssiMapJson", "{}");
    }

    public void setSeed(String seed) {
        prefs.edit().putString("seed", seed).apply();
    }

    public void setDefaultPassword(boolean defaultPassword) {
        prefs.edit().putBoolean("defaultPassword", defaultPassword).apply();
    }

    /** This phone's id towards the box, made once. */
    public String getUuid() {
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** The key for the box: SHA-256 of the seed and this phone's uuid, as 32 hex digits. */
    public String deriveKey(String seedHex) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((seedHex + getUuid()).getBytes(StandardCharsets.UTF_8));
            return HexUtil.bytesToHex(Arrays.copyOf(hash, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
