/*
 * Drives Bluetooth pairing with a key box whose MAC address is held in connectionConfig. On start
 * the activity sends a command over the device link. A success reply whose fourth data byte is
 * below 6 leads to startPairing, which connects the link if needed, removes any existing system
 * bond and calls createBond once the Bluetooth permissions are granted. bondReceiver follows
 * system bond and profile broadcasts to update the status button, progress bar and result, and it
 * posts or cancels a 30 second connect timeout. ResponseHandler carries link messages back into
 * handleResponse, and the rebonding flag ties removeBond to the next BOND_NONE broadcast.
 */
package com.torrorix.pkekey.page.keybox;

import store.DeviceStore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrorix.pkekey.MApplication;
import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.databinding.ActivityPairDeviceBinding;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import util.BluetoothUtil;
import util.LogUtil;
import util.ToastUtil;

import device.BaseDeviceHandler;
import device.DeviceCallback;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import packet.CommandPacket;
import packet.ResponsePacket;

import config.ConnectionConfig;

import config.BluetoothSettings;

/**
 * 蓝牙配对
 */
public class DevicePairCenterActivity extends BaseKeyBoxDeviceActivity {
    public final static String DATA_PIN = "data_pin";
    /**
     * Request code for the connected-device list opened from showConnectNumWarning.
     */
    public static final int CONNECTED_LIST_REQUEST_CODE = 104;
    public DeviceStore keyStore;
    public ActivityPairDeviceBinding binding;
    public BroadcastReceiver bondReceiver;

    /**
     * A custom action string that onReceive also handles; its EXTRA_STATE drives the connected,
     * disconnected and connecting status.
     */
    public final String profileStateAction = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

    public boolean busy = false;
    /**
     * Read from the DATA_FLAG extra in initData; when true, cancelling the connection-limit
     * warning unpairs the device.
     */
    public boolean fromConnected = false;
    /** Set while a bond removed by startPairing is going away; its BOND_NONE starts the pairing again. */
    public boolean rebonding = false;
    /**
     * Posted on deviceHandler for 30 seconds when a profile broadcast reports connecting. Every
     * later profile broadcast removes it before acting, so it only fires if no further state
     * arrives in time.
     */
    public Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            //超时
            showPairFailure();
        }
    };


    public DevicePairCenterActivity() {
    }

    /**
     * Sends nothing while the link is down. The request uses type 16 and command 42, the same
     * values that handleResponse and handleBoxResponse match on the reply.
     */
    public final void sendPairCommand() {
        if (isDeviceConnected()){
            CommandPacket commandPacket = new CommandPacket();
            commandPacket.setType((byte) 16);
            commandPacket.setCommand((byte) 42);
            sendCommand(commandPacket);
        }

    }

    /**
     * 注册广播
     */
    public final void registerBondReceiver() {
        // BOND_NONE shows the failure and re-enables the button for another try, unless it ends a
        // bond that startPairing removed, which pairs again. BOND_BONDED sets
        // RESULT_OK but leaves the button disabled.
        bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;

                String action = intent.getAction();
                LogUtil.info(action + "");
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    //状态 10，没有配对的设备  11，配对中  12，配对成功
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    switch (bondState) {
                        case BluetoothDevice.BOND_NONE:
                            if (rebonding) {
                                rebonding = false;
                                startPairing();
                                break;
                            }
                            showMessage(getString(R.string.Pair_Center_Pair_Fail_Explain));
                            updateStatus(getString(R.string.pair_again), true);
                            binding.pairFailTip.setVisibility(View.VISIBLE);
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            updateStatus(getString(R.string.Pair_Center_Pair_Process), false);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            updateStatus(getString(R.string.Pair_Center_Pair_Success), false);
                            setResultOk();
                            break;
                        default:
                            break;
                    }
                } else if (profileStateAction.equals(action)) {
                    if (deviceHandler != null) {
                        deviceHandler.removeCallbacks(connectTimeout);
                    }
                    // A missing state extra counts as disconnected.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        updateStatus(getString(R.string.connected), true);
                        showPairSuccess();
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        updateStatus(getString(R.string.disconnect), true);
                    } else if (state == BluetoothProfile.STATE_CONNECTING) {
                        updateStatus(getString(R.string.isConnecting), false);
                        if (deviceHandler != null) {
                            deviceHandler.postDelayed(connectTimeout, 30000);
                        }
                    }
                }else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
                    LogUtil.info("收到配对请求");
                }
            }
        };
        // Several actions are registered, but onReceive only acts on bond changes and the
        // profileStateAction string. It only logs pairing requests, and for every other action it
        // logs just the action name.
        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction("android.bluetooth.hiddevice.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction(profileStateAction);
        registerReceiver(bondReceiver, filter);

    }

    /**
     * Reports not bonded when Bluetooth is off or the permission is missing, without reading the
     * bond list. Addresses are compared ignoring case.
     */
    @SuppressLint("MissingPermission")
    public final boolean isDeviceBonded(String address){
        if (!(isBluetoothEnabled() && hasBluetoothPermission())){
            return false;
        }
        // A null bond list also counts as not bonded.
        Set<BluetoothDevice> devices= bluetoothAdapter.getBondedDevices();
        if (devices == null)
            return false;
        Iterator<BluetoothDevice> iterator = devices.iterator();
        while (iterator.hasNext()){
            BluetoothDevice device = iterator.next();
            if (device.getAddress().equalsIgnoreCase(address)){
                return true;
            }
        }
        return false;
    }




    public final void showPairFailure() {
        showErrorMessage(getString(R.string.Pair_Center_Pair_Fail));
    }

    public final void showPairSuccess() {
        showSuccessMessage(getString(R.string.Pair_Center_Success));
    }

    /**
     * Only responses whose type byte is 16 are handled; they clear the loading indicator and go to
     * handleBoxResponse, and all others are ignored here.
     */
    public final void handleResponse(CommandPacket request, ResponsePacket response) {
        byte command = response.getType();
        if (command == 16) {
            hideLoading();
            handleBoxResponse(request, response);
        }
    }

    /**
     * When isDisconnect is true, the status button is re-enabled and the progress bar hidden, even
     * if text is empty. When false, both stay as they are, so a caller that disabled them keeps
     * them disabled. An empty text leaves the label unchanged.
     */
    public final void updateStatus(String text, boolean isDisconnect) {
        if (isDisconnect) {
            binding.statusButton.setEnabled(true);
            binding.progressBar.setVisibility(View.GONE);

        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        binding.statusButton.setText(text);

    }


    public final void setResultOk() {
        setResult(Activity.RESULT_OK);
    }

    public final void showConnectNumWarning() {
        // Confirm opens the connected-device list and finishes this screen; cancel unpairs only
        // when the screen was opened with DATA_FLAG true.
        showConfirmDialog(getString(R.string.Ui_Notice), getString(R.string.ConnectNumWarning), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityForResult(DeviceConnectedListActivity.class, CONNECTED_LIST_REQUEST_CODE);
                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消
                if (fromConnected) {
                    unpairDevice();
                }
            }
        });
    }

    /**
     * Three cases come before bonding. With Bluetooth off, it asks to enable it and stops. With
     * the BluetoothSettings option on and the link down, it shows connecting and starts a
     * connection, and onConnectionStateChanged calls back here once connected. With the option
     * off, a live link is dropped and the thread waits 1200 ms before bonding. Nothing happens
     * when no MAC is stored.
     */
    public void startPairing() {
        LogUtil.debug("dev", "开始匹配设备");
        if (!isBluetoothEnabled()) {
            requestEnableBluetooth();
            return;
        }
        if (!BluetoothSettings.isEnabled()) {
            if (isDeviceConnected()) {
                disconnect();
                try {
                    Thread.sleep(1200);
                } catch (Exception e) {
                }
            }
        } else if (!isDeviceConnected()) {
            binding.statusButton.setEnabled(false);
            binding.progressBar.setVisibility(View.VISIBLE);
            updateStatus(getString(R.string.isConnecting), false);
            //重新连接
            connectDevice();
            return;
        }

        if (!TextUtils.isEmpty(connectionConfig.getMacAddress())) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(connectionConfig.getMacAddress());
            if (device != null) {
                // Any existing bond is removed first so that createBond starts a fresh pairing. The
                // removal is asynchronous, so pairing starts again on its BOND_NONE broadcast.
                if (isDeviceBonded(device.getAddress())){
                    rebonding = true;
                    removeBond( device.getAddress());
                    return;
                }
                // createBond only runs once both permissions are granted. On success the button is
                // disabled and the progress shown until a bond broadcast updates them. On denial a
                // toast is shown and the button state is left unchanged.
                XXPermissions.with(this)
                        .permission("android.permission.BLUETOOTH_CONNECT")
                        .permission("android.permission.BLUETOOTH_SCAN")
                        .request(new OnPermissionCallback() {
                            @Override
                            @SuppressLint("MissingPermission")
                            public void onGranted(@NonNull List<String> permissions, boolean all) {

                                if (device.createBond()) {
                                    LogUtil.info("发起配对成功");
                                    binding.statusButton.setEnabled(false);
                                    binding.progressBar.setVisibility(View.VISIBLE);
                                } else {
                                    LogUtil.info("发起配对失败");
                                }
                            }

                            @Override
                            public void onDenied(@NonNull List<String> permissions, boolean never) {
                                ToastUtil.show(DevicePairCenterActivity.this, "未授予权限");
                            }
                        });

            } else {
                ToastUtil.show(this, getString(R.string.need_device_connected));
            }
        }
    }

    /**
     * Removes the bond of each bonded device whose address matches ignoring case, through
     * BluetoothUtil.
     */
    public final void removeBond(String address) {
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice item : devices) {
            if (item.getAddress().equalsIgnoreCase(address)) {
                BluetoothUtil.removeBond(item);
            }
        }
    }


    @Override
    public void onConnectionStateChanged(int status) {
        // A fresh link connection stops the application keep-alive and starts pairing. Every
        // status, connected or not, is then forwarded to deviceHandler as MSG_CONNECTION.
        if (status == KeyBoxLink.STATE_CONNECTED) {
            LogUtil.info("GATT连接，关闭保活");
            MApplication.getInstance().stopKeepAlive();
            startPairing();
        }
        if (deviceHandler != null) {
            deviceHandler.obtainMessage(KeyBoxLink.MSG_CONNECTION, status, -1).sendToTarget();
        }
    }

    @Override
    public void initData() {
        initDevice();
        keyStore = new DeviceStore();
        if (getIntent() != null) {
            fromConnected = getIntent().getBooleanExtra("DATA_FLAG", false);
        }
        // The handler is created with this activity as both activity and callback; it must exist
        // before onStart posts the first command.
        deviceHandler = new ResponseHandler(this, connectionConfig, this);
        binding.pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新配对
                startPairing();
            }
        });

        // The MAC text is left as laid out when no address is stored.
        String address = connectionConfig.getMacAddress();
        if (!TextUtils.isEmpty(address)) {
            binding.macAddressText.setText(address);
        }

        binding.titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        binding.titleBar.titleText.setText(getString(R.string.Pair_Key_box));
        binding.settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user-pressed changes are saved, so the setChecked call below, which also
                // triggers this listener, does not write the stored value back.
                if (buttonView.isPressed()){
                    BluetoothSettings.setEnabled(isChecked);
                }
            }
        });
        binding.settingSwitch.setChecked(BluetoothSettings.isEnabled());

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPairDeviceBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
        initData();
        // Registered last and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerBondReceiver();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bondReceiver != null) {
            unregisterReceiver(bondReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the application as in background while this screen is paused, and as in foreground
        // again in onResume.
        MApplication.getInstance().setInBackground(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        MApplication.getInstance().setInBackground(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        //发送一次请求
        deviceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendPairCommand();
            }
        }, 500);
    }

    public final void deleteKey(String macAddress) {
        if (TextUtils.isEmpty(macAddress)) {
            return;
        }
        if (keyStore != null && deviceConfig != null) {
            // The stored key row is selected by MAC and by the current user's id as a string;
            // nothing is deleted without both the store and the user config.
            keyStore.deleteKey(macAddress, deviceConfig.getUserId() + "");
        }
    }


    /**
     * 清除配对指令
     */
    public final void unpairDevice() {

        final String address = connectionConfig.getMacAddress();
        if (TextUtils.isEmpty(address)) {
            return;
        }

        // The device service and stored MAC are cleared only while the config still holds this
        // address; the stored key and the system bond are removed in either case.
        if (connectionConfig.getMacAddress() != null && connectionConfig.getMacAddress().equals(address)) {
            deviceService.clear();
            connectionConfig.setMacAddress(null);
        }
        deleteKey(address);
        removeBond(address);

    }

    public final void handleBoxResponse(CommandPacket request, ResponsePacket response) {
        byte[] data = response.getData();
        // Acts only on data whose first byte is 42, matching the command sent by sendPairCommand,
        // and needs a second byte for the status.
        if (data == null || data.length == 0 || data[0] != 42) {
            return;
        }
        if (data.length < 2) {
            return;
        }
        byte status = data[1];

        // Status 0 with at least four bytes reads the fourth as an unsigned count. A count of 6 or
        // more, e.g. 0x06 or 0xFF, shows the connection-limit warning, while 0x02 goes on to
        // startPairing. Status 0 with fewer bytes does nothing.
        if (status == 0) {
            //返回配对结果
            if (data.length > 3) {
                if ((data[3] & 0Xff) >= 0x06) { //已达连接数上限
                    showConnectNumWarning();
                } else {
                    startPairing();
                }
            }

        } else if (status == -6) {
            showNoPermission();
        } else if (status == 15) {
            showUnauthorizedOperation();
        } else {
            // Any other status is shown as two hex digits, e.g. status 3 gives (03) and -1 gives
            // (FF).
            showMessage(getResources().getString(R.string.BoxOps_Error) + "(" + String.format("%02X", data[1]) + ")");
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it reachable, and
     * messages that arrive after it is collected are dropped. The constructor casts the activity,
     * so it must be a DevicePairCenterActivity.
     */
    public static class ResponseHandler extends BaseDeviceHandler {
        public WeakReference<DevicePairCenterActivity> activityRef;

        public ResponseHandler(Activity activity, ConnectionConfig connectionConfig, DeviceCallback callback) {
            super(activity, connectionConfig, callback);
            activityRef = new WeakReference<>((DevicePairCenterActivity) activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            DevicePairCenterActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case KeyBoxLink.MSG_CONNECTION:
                    break;
                case KeyBoxLink.MSG_RESPONSE:
                    // Response messages carry the request and response packets as serializable
                    // extras under _byteArray and _byteTag; MSG_CONNECTION gets no handling beyond
                    // the base handler.
                    activity.handleResponse((CommandPacket) msg.getData().getSerializable("_byteArray"), (ResponsePacket) msg.getData().getSerializable("_byteTag"));
                    break;
            }
        }
    }
}
