/*
 * Shows the six keys of the current device with their display names, and lets the user rename any
 * key and add or remove the two door keys on the home screen. initData builds the connection
 * config, store and user, then refreshKeyViews finds the device by saved MAC and user id. It loads
 * that device's keys, creating defaults when none exist, fills keyMap by key index and binds the
 * eight clickable views. onClick maps each view back to a key through keyMap and opens a rename or
 * home-toggle dialog. Both dialogs change the shared KDDeviceKey object, save it and update the
 * view directly instead of reloading.
 */
package com.torrorix.pkekey.page.keybox;

import store.DeviceConfig;
import store.DeviceStore;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;
import com.torrorix.pkekey.databinding.ActivityModifyKeyBinding;
import com.torrorix.pkekey.sqlite.litepalsupport.model.KDDevice;
import com.torrorix.pkekey.sqlite.litepalsupport.model.KDDeviceKey;

import util.ClickGuard;
import util.ToastUtil2;

import dialog.RenameDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import config.ConnectionConfig;

public class DeviceModifyKeyActivity extends BaseAppCompatActivity implements View.OnClickListener {
    public ConnectionConfig connectionConfig;
    public DeviceStore deviceStore;
    public KDDevice device;
    public List<KDDeviceKey> deviceKeys;
    public DeviceConfig user;
    public ActivityModifyKeyBinding binding;
    /**
     * Keys by their index 1 to 6; onClick relies on it to find the key behind each view. Entries
     * are only added or overwritten, so a key index repeated in the list keeps the last one.
     */
    public HashMap<Integer, KDDeviceKey> keyMap = new HashMap<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityModifyKeyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // initData must run after the binding is set, because refreshKeyViews writes into its
        // views.
        initData();
    }

    @Override
    public void initData() {
        super.initData();
        // The config, store and user must be ready before refreshKeyViews, since getCurrentDevice
        // returns null without connectionConfig or user.
        connectionConfig = new ConnectionConfig(getApplicationContext());
        deviceStore = new DeviceStore();
        user = DeviceConfig.getInstance(getApplicationContext(), "keydiy_saveUser");
        refreshKeyViews();
    }


    public final void refreshKeyViews() {
        device = getCurrentDevice();
        if (device != null) {
            deviceKeys = loadKeysForDevice(device.getId());
            // A device with no stored keys gets its defaults created and the list is read again,
            // so a first visit still shows rows.
            if (deviceKeys.size() == 0) {
                deviceStore.createDefaultKeys(device.getId());
                deviceKeys = loadKeysForDevice(device.getId());
            }
        }
        // Renders only a set of exactly six keys. Any other count, or no device on the first call
        // (deviceKeys still null), returns before the click listeners are attached, so the rows
        // stay inert.
        if (deviceKeys == null || deviceKeys.size() != 6)
            return;
        for (KDDeviceKey key : deviceKeys) {
            keyMap.put(key.getIndex(), key);
            // Index picks the row: 1 lock, 2 panic, 3 trunk, 4 unlock, 5 left door, 6 right door.
            // A key never renamed (isHadBeenEdit false) shows the default label string instead of
            // its stored name, e.g. an unedited index 3 shows fun_trunk.
            switch (key.getIndex()) {
                case 1:
                    if (key.isHadBeenEdit()) {
                        binding.lockName.setText(key.getName());
                    } else {
                        binding.lockName.setText(getString(R.string.fun_lock));
                    }
                    break;
                case 2:
                    if (key.isHadBeenEdit()) {
                        binding.panicName.setText(key.getName());
                    } else {
                        binding.panicName.setText(getString(R.string.fun_panic));
                    }
                    break;
                case 3:
                    if (key.isHadBeenEdit()) {
                        binding.trunkName.setText(key.getName());
                    } else {
                        binding.trunkName.setText(getString(R.string.fun_trunk));
                    }
                    break;
                case 4:
                    if (key.isHadBeenEdit()) {
                        binding.unlockName.setText(key.getName());
                    } else {
                        binding.unlockName.setText(getString(R.string.fun_unlock));
                    }
                    break;
                case 5:
                    if (key.isHadBeenEdit()) {
                        binding.leftDoorName.setText(key.getName());
                    } else {
                        binding.leftDoorName.setText(getString(R.string.fun_left_door));
                    }
                    // Only door keys 5 and 6 carry a home toggle; its label offers the opposite of
                    // the current state, so it reads Remove when the key is already on home.
                    if (key.isHasAddToHome()) {
                        binding.leftDoorHomeButton.setText(getString(R.string.Modify_Remove_From_Home));
                    } else {
                        binding.leftDoorHomeButton.setText(getString(R.string.Modify_Add_To_Home));
                    }
                    break;
                case 6:
                    if (key.isHadBeenEdit()) {
                        binding.rightDoorName.setText(key.getName());
                    } else {
                        binding.rightDoorName.setText(getString(R.string.fun_right_door));
                    }
                    if (key.isHasAddToHome()) {
                        binding.rightDoorHomeButton.setText(getString(R.string.Modify_Remove_From_Home));
                    } else {
                        binding.rightDoorHomeButton.setText(getString(R.string.Modify_Add_To_Home));
                    }
                    break;
            }
        }
        binding.lockName.setOnClickListener(this);
        binding.panicName.setOnClickListener(this);
        binding.trunkName.setOnClickListener(this);
        binding.unlockName.setOnClickListener(this);
        binding.leftDoorName.setOnClickListener(this);
        binding.rightDoorName.setOnClickListener(this);
        binding.leftDoorHomeButton.setOnClickListener(this);
        binding.rightDoorHomeButton.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks that ClickGuard reports as too fast are dropped before any dialog is opened.
        if (ClickGuard.isFastClick())
            return;

        // View ids are compared against the binding's views and translated to the same index
        // numbers used in refreshKeyViews.
        if (id == binding.lockName.getId()) {
            showRenameDialog(keyMap.get(1), binding.lockName);
        } else if (id == binding.panicName.getId()) {
            showRenameDialog(keyMap.get(2), binding.panicName);
        } else if (id == binding.trunkName.getId()) {
            showRenameDialog(keyMap.get(3), binding.trunkName);
        } else if (id == binding.unlockName.getId()) {
            showRenameDialog(keyMap.get(4), binding.unlockName);
        } else if (id == binding.leftDoorName.getId()) {
            showRenameDialog(keyMap.get(5), binding.leftDoorName);
        } else if (id == binding.rightDoorName.getId()) {
            showRenameDialog(keyMap.get(6), binding.rightDoorName);
        } else if (id == binding.leftDoorHomeButton.getId()) {
            showAddToHomeDialog(keyMap.get(5), binding.leftDoorHomeButton);
        } else if (id == binding.rightDoorHomeButton.getId()) {
            showAddToHomeDialog(keyMap.get(6), binding.rightDoorHomeButton);
        }
    }

    /**
     * Returns the first device stored for the saved MAC address and the user id (passed as a
     * string). Returns null when the connection config, user or MAC is missing, or when nothing matches.
     */
    public KDDevice getCurrentDevice() {
        if (deviceStore == null) {
            deviceStore = new DeviceStore();
        }

        if (connectionConfig != null && user != null) {
            String macAddress = connectionConfig.getMacAddress();
            if (!TextUtils.isEmpty(macAddress)) {
                List<KDDevice> devices = deviceStore.findDevices(macAddress, user.getUserId() + "");
                if (devices != null && devices.size() >= 1) {
                    return devices.get(0);
                }
            }
        }
        return null;
    }

    public final void showAddToHomeDialog(KDDeviceKey deviceKey, TextView textView) {
        // Null keys and keys flagged as default are ignored, so the dialog only opens for
        // non-default door keys.
        if (deviceKey == null || deviceKey.isDefault())
            return;

        String name = "";
        // An empty stored name falls back to a default door label chosen by index: 5 gives
        // fun_left_door and any other index gives fun_right_door. The check is on the name itself,
        // not on isHadBeenEdit.
        if (TextUtils.isEmpty(deviceKey.getName())) {
            if (deviceKey.getIndex() == 5) {
                name = getString(R.string.fun_left_door);
            } else {
                name = getString(R.string.fun_right_door);
            }
        } else {
            name = deviceKey.getName();
        }

        String msg = "";
        // The notice describes what confirming will do: remove when the key is already on home,
        // add otherwise, with the name filled into the format string.
        if (deviceKey.isHasAddToHome()) {
            msg = String.format(getString(R.string.Modify_Remove_Notice), name);
        } else {
            msg = String.format(getString(R.string.Modify_Add_Notice), name);
        }

        showConfirmDialog(null, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, then reads it back so the toast and button label match the new
                // state; e.g. false becomes true, showing Modify_Added and the Remove label. The
                // row is then saved by id; nothing reloads the list, so the view and keyMap keep
                // sharing this same object.
                deviceKey.setHasAddToHome(!deviceKey.isHasAddToHome());
                if (deviceKey.isHasAddToHome()) {
                    ToastUtil2.show(getString(R.string.Modify_Added));
                    textView.setText(getString(R.string.Modify_Remove_From_Home));
                } else {
                    ToastUtil2.show(getString(R.string.Modify_Removed));
                    textView.setText(getString(R.string.Modify_Add_To_Home));
                }
                deviceKey.saveOrUpdate("id = ? ", deviceKey.getId() + "");
            }
        }, null);
    }

    public void showRenameDialog(KDDeviceKey deviceKey, TextView textView) {

        if (deviceKey == null)
            return;

        // The dialog starts from the label currently shown, which is the default string when the
        // key was never renamed.
        RenameDialog dialog = new RenameDialog(DeviceModifyKeyActivity.this, textView.getText().toString()) {
            @Override
            public void onConfirm(String name) {
                // Marking the key as edited makes later refreshes show the stored name instead of
                // the default label.
                deviceKey.setHadBeenEdit(true);
                deviceKey.setName(name);
                deviceKey.saveOrUpdate("id = ? ", deviceKey.getId() + "");
                textView.setText(name);
            }
        };
        dialog.show();

    }


    /**
     * Looks keys up by the device id passed as a string; without a user it returns an empty list
     * instead of querying.
     */
    public final List<KDDeviceKey> loadKeysForDevice(int deviceId) {
        // Creates the store when called before initData has set it.
        if (deviceStore == null) {
            deviceStore = new DeviceStore();
        }
        if (user != null) {
            return deviceStore.findKeysByDevice(deviceId + "");
        } else {
            return new ArrayList<>();
        }
    }


}
