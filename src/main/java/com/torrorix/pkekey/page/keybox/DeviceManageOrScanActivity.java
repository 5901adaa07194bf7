/*
 * Runs the box's main screen: it finds and connects the key box, keeps the shown address and link
 * state current, and opens the box's settings screens. onResume scans when connectionConfig holds
 * no address and connects when it holds one; the first scan result stores its address, stops the
 * scan and connects. The handler built in onCreate does the base handling first, which closes any
 * waiting dialog, then redraws the state line on each connection message. onPause stops the scan,
 * and the scanner field doubles as the mark that a scan is running.
 */
package com.torrorix.pkekey.page.keybox;

import android.annotation.SuppressLint;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.databinding.ActivityDeviceManageBinding;
import com.torrorix.pkekey.page.guide.BoxGuideNewActivity;
import com.torrorix.pkekey.page.guide.VideGuideActivity;
import com.torrorix.pkekey.page.keymanage.RemotesManageActivity;

import java.util.Collections;
import java.util.List;

import device.BaseDeviceHandler;

/**
 * The launcher, the device screen: it opens the box guide while the show-guide flag is set. While no
 * box is stored it scans for one, stores the first found and connects to it; with a box stored it
 * connects whenever it is shown. It shows the box and the link's state, and opens the box's screens.
 */
public class DeviceManageOrScanActivity extends BaseKeyBoxDeviceActivity {
    public ActivityDeviceManageBinding binding;
    /**
     * Non-null only while a scan runs: startScan won't start a second one and stopScan clears it,
     * so starting or stopping twice does nothing extra.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results can keep arriving after the first, so only a result that finds no stored
            // address is taken; later ones see the address set and are ignored.
            if (TextUtils.isEmpty(connectionConfig.getMacAddress())) {
                // Stopping first also clears scanner and ends further callbacks for this scan.
                stopScan();
                connectionConfig.setMacAddress(result.getDevice().getAddress());
                showState();
                connectDevice();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityDeviceManageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // super.handleMessage runs first so a waiting dialog closes on a reply or disconnect
        // before the state line is redrawn.
        deviceHandler = new BaseDeviceHandler(this, connectionConfig, this) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == KeyBoxLink.MSG_CONNECTION) {
                    showState();
                }
            }
        };
        binding.videoButton.setOnClickListener(v -> openActivity(VideGuideActivity.class));
        binding.calibrationButton.setOnClickListener(v -> openActivity(AutoCalibrationActivity.class));
        binding.paramsButton.setOnClickListener(v -> openActivity(DeviceParamSettingsActivity.class));
        binding.smartPkeButton.setOnClickListener(v -> openActivity(SmartPkeSettingActivity.class));
        // Data type 1 opens the unlock sound list and 2 the lock sound list, passed as the
        // DATA_TYPE extra.
        binding.unlockSoundButton.setOnClickListener(v -> openSoundList(1));
        binding.lockSoundButton.setOnClickListener(v -> openSoundList(2));
        binding.keyNamesButton.setOnClickListener(v -> openActivity(DeviceModifyKeyActivity.class));
        binding.pairButton.setOnClickListener(v -> openActivity(DevicePairCenterActivity.class));
        binding.menuButton.setOnClickListener(v -> DevicePasswordMenuActivity.start(this));
        binding.remotesButton.setOnClickListener(v -> openActivity(RemotesManageActivity.class));
        // The guide opens on every create for as long as the flag stays set.
        if (deviceConfig.isShowGuide()) {
            openActivity(BoxGuideNewActivity.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drawn before scanning or connecting so the screen shows the stored address, or the
        // searching text when none is stored, at once.
        showState();
        // Each return to the screen either scans (no stored box) or reconnects, so leaving and
        // coming back retries whichever step is pending.
        if (TextUtils.isEmpty(connectionConfig.getMacAddress())) {
            startScan();
        } else {
            connectDevice();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any running scan when the screen is hidden; a connection is not touched here.
        stopScan();
    }

    private void openSoundList(int dataType) {
        startActivity(new Intent(this, DeviceSoundListActivity.class).putExtra("DATA_TYPE", dataType));
    }

    /** The stored box (or that one is searched for) and whether the link is up. */
    private void showState() {
        String mac = connectionConfig.getMacAddress();
        binding.boxText.setText(TextUtils.isEmpty(mac) ? getString(R.string.searching_box) : mac);
        // This line is also redrawn on each MSG_CONNECTION message, so it follows the link as it
        // changes.
        binding.stateText.setText(isDeviceConnected() ? R.string.connected : R.string.disconnect);
    }

    /** Scans for a box that offers the key box's service, once the permissions are granted. */
    private void startScan() {
        XXPermissions.with(this)
                .permission("android.permission.BLUETOOTH_CONNECT")
                .permission("android.permission.BLUETOOTH_SCAN")
                .request(new OnPermissionCallback() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        // Returns when any permission was refused, a scan is already running, or
                        // the phone has no Bluetooth adapter.
                        if (!all || scanner != null || bluetoothAdapter == null) {
                            return;
                        }
                        // getBluetoothLeScanner returns null when Bluetooth is off; then no scan
                        // starts, scanner stays null, and the next onResume tries again.
                        scanner = bluetoothAdapter.getBluetoothLeScanner();
                        if (scanner != null) {
                            // The filter on the key box's service UUID lets only boxes advertising
                            // it reach onScanResult, which is why the first result can be taken as
                            // the box.
                            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(KeyBoxLink.SERVICE_UUID)).build();
                            scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
                        }
                    }
                });
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        if (scanner != null) {
            // stopScan needs the same callback object that started the scan, which is why
            // scanCallback is a field.
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }
}
