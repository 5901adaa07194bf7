package com.torrorix.pkekey.base;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.MApplication;
import com.torrorix.pkekey.R;
import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.page.keybox.dfu.DeviceDFUActivity;

import store.DeviceConfig;
import device.BaseDeviceHandler;
import device.DeviceCallback;
import packet.CommandPacket;
import config.ConnectionConfig;
import util.ToastUtil;

/**
 * Base of the screens that drive the key box. While the screen is resumed the app's link hands its
 * replies to deviceHandler (message 210) and its connection changes to onConnectionStateChanged,
 * which passes them on as message 201.
 */
public class BaseKeyBoxDeviceActivity extends BaseAppCompatActivity implements DeviceCallback {
    /** How long a prepared command waits for its reply before the loading dialog closes. */
    public static final long REPLY_TIMEOUT_MS = 10000;

    protected MApplication application;
    protected KeyBoxLink deviceService;
    protected ConnectionConfig connectionConfig;
    protected DeviceConfig deviceConfig;
    protected BluetoothAdapter bluetoothAdapter;
    protected BaseDeviceHandler deviceHandler;
    protected DeviceCallback deviceListener;
    protected AlertDialog messageDialog;
    protected int authState;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable replyTimeout = this::hideLoading;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDevice();
        resumeDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Takes up the app's link and stored settings. */
    public void initDevice() {
        application = MApplication.getInstance();
        deviceService = application.getKeyBoxLink();
        connectionConfig = new ConnectionConfig(this);
        deviceConfig = DeviceConfig.getInstance(this, "keydiy_saveUser");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceListener = this;
    }

    /** Makes this screen the one the link answers, from its creation and on each resume. */
    public void resumeDevice() {
        deviceService.register(this, () -> deviceHandler);
    }

    /** This screen no longer hears from the link; a second call does nothing. */
    public void releaseDevice() {
        deviceService.unregister(this);
    }

    public void connectDevice() {
        String mac = connectionConfig.getMacAddress();
        if (!TextUtils.isEmpty(mac) && !deviceService.isConnected()) {
            deviceService.connect(mac);
        }
    }

    public void disconnect() {
        deviceService.disconnect();
    }

    public boolean isDeviceConnected() {
        return deviceService.isConnected();
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestEnableBluetooth() {
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public void sendCommand(CommandPacket packet) {
        deviceService.send(packet);
    }

    /** Starts the wait for the next reply: without one the loading dialog closes. */
    public void prepareCommand() {
        mainHandler.removeCallbacks(replyTimeout);
        mainHandler.postDelayed(replyTimeout, REPLY_TIMEOUT_MS);
    }

    public void onResponseReceived() {
        mainHandler.removeCallbacks(replyTimeout);
    }

    @Override
    public void onConnectionStateChanged(int status) {
        if (deviceHandler != null) {
            deviceHandler.obtainMessage(KeyBoxLink.MSG_CONNECTION, status, -1).sendToTarget();
        }
    }

    public void openActivityForResult(Class<?> cls, int requestCode) {
        startActivityForResult(new Intent(this, cls), requestCode);
    }

    public void finishPage() {
        finish();
    }

    /** The box answered 0xFA. */
    public void showNoPermission() {
        showErrorMessage(getString(R.string.no_permission));
    }

    /** The box answered 0x0F. */
    public void showUnauthorizedOperation() {
        showErrorMessage(getString(R.string.unauthorized_operation));
    }

    /** The box must be updated first. */
    public void startFirmwareUpdate() {
        openActivity(DeviceDFUActivity.class);
    }

    public void onDeviceNotConnected() {
        showMessage(getString(R.string.need_device_connected));
    }

    /** Drops the pairing seed after a broken seed reply. */
    public void resetSession() {
        connectionConfig.setSeed("");
    }

    public void setAuthState(int authState) {
        this.authState = authState;
    }

    public void showMessage(String message) {
        ToastUtil.show(this, message);
    }

    public void showDelayedMessage(int delayMs, String message) {
        mainHandler.postDelayed(() -> showMessage(message), delayMs);
    }

    public void showErrorMessage(String message) {
        showMessage(message);
    }

    public void showSuccessMessage(String message) {
        showMessage(message);
    }
}
