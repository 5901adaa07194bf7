package device;

/** Told of the key-box connection: status 1 connected, 2 not connected. */
public interface DeviceCallback {
    void onConnectionStateChanged(int status);
}
