package util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class BluetoothUtil {

    /** Removes the system bond with the device (BluetoothDevice.removeBond is hidden API). */
    public static boolean removeBond(BluetoothDevice device) {
        try {
            Method method = BluetoothDevice.class.getMethod("removeBond");
            return (Boolean) method.invoke(device);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
