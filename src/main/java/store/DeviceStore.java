package store;

import com.torrorix.pkekey.sqlite.litepalsupport.model.KDDevice;
import com.torrorix.pkekey.sqlite.litepalsupport.model.KDDeviceKey;

import org.litepal.LitePal;

import java.util.List;

/** The local records of the user's devices and their six keys. */
public class DeviceStore {

    public List<KDDevice> findDevices(String mac, String userId) {
        return LitePal.where("mac = ? and userId = ?", mac, userId).find(KDDevice.class);
    }

    /** The six keys of a device; keys 1 to 4 are the default ones. */
    public void createDefaultKeys(int deviceId) {
        for (int index = 1; index <= 6; index++) {
            new KDDeviceKey(String.valueOf(deviceId), index, index <= 4).save();
        }
    }

    public List<KDDeviceKey> findKeysByDevice(String deviceId) {
        return LitePal.where("deviceId = ?", deviceId).find(KDDeviceKey.class);
    }

    /** Deletes the user's record of the device at this address, with its keys. */
    public void deleteKey(String mac, String userId) {
        for (KDDevice device : findDevices(mac, userId)) {
            LitePal.deleteAll(KDDeviceKey.class, "deviceId = ?", String.valueOf(device.getId()));
            device.delete();
        }
    }
}
