/*
 * Shows one switch for the key box's SmartPke setting and keeps it in step with the device. On
 * resume it sends a status query, and a user tap sends a set command; both go out as type 0x10,
 * command 0x32 packets. ActivityHandler passes link replies through dispatchResponse to
 * handleResponse, which closes the loading dialog and lets parseResponseBytes set or revert the
 * switch. A disconnect shows a delayed message, and onPause and onDestroy release the device that
 * onResume resumes.
 */
package com.torrorix.pkekey.page.keybox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.databinding.ActivitySmartPkeBinding;

import device.BaseDeviceHandler;
import device.DeviceCallback;

import java.lang.ref.WeakReference;

import packet.CommandPacket;
import packet.ResponsePacket;
import config.ConnectionConfig;

public class SmartPkeSettingActivity extends BaseKeyBoxDeviceActivity {

    /**
     * Assigned in onCreate before initViews, which wires listeners onto its views; it is null
     * before that.
     */
    public ActivitySmartPkeBinding binding;

    /** Handles connection state and response messages from the device. */
    public static class ActivityHandler extends BaseDeviceHandler {

        /**
         * Held weakly so queued messages do not keep a finished activity alive; once it is
         * collected, only the base handling runs.
         */
        public WeakReference<SmartPkeSettingActivity> activityRef;

        public ActivityHandler(Activity activity, ConnectionConfig connectionConfig, DeviceCallback deviceCallback) {
            super(activity, connectionConfig, deviceCallback);
            activityRef = new WeakReference<>((SmartPkeSettingActivity) activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SmartPkeSettingActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case KeyBoxLink.MSG_CONNECTION:
                        // Only the disconnected state gets a reaction here: code 200 and the
                        // need_device_connected text go to showDelayedMessage.
                        if (msg.arg1 == KeyBoxLink.STATE_DISCONNECTED) {
                            dispatchError(activity, 200, activity.getString(R.string.need_device_connected));
                        }
                        break;
                    case KeyBoxLink.MSG_RESPONSE:
                        // The bundle carries the sent CommandPacket under "_byteArray" and the
                        // device reply under "_byteTag", so handleResponse can check which command
                        // the reply answers.
                        dispatchResponse(
                                activity,
                                (CommandPacket) msg.getData().getSerializable("_byteArray"),
                                (ResponsePacket) msg.getData().getSerializable("_byteTag"));
                        break;
                }
            }
        }
    }

    public static void dispatchSwitch(SmartPkeSettingActivity activity, boolean isChecked) {
        activity.sendSwitchCommand(isChecked);
    }

    public static void dispatchResponse(SmartPkeSettingActivity activity, CommandPacket sendData, ResponsePacket responseData) {
        activity.handleResponse(sendData, responseData);
    }

    public static void dispatchError(SmartPkeSettingActivity activity, int code, String message) {
        activity.showDelayedMessage(code, message);
    }

    @Override
    public void initViews() {
        super.initViews();
        initDevice();
        // Created after initDevice, with this activity as its DeviceCallback and the base class's
        // loading dialog and device service.
        deviceHandler = new ActivityHandler(this, connectionConfig, this);
        deviceHandler.setLoadingDialog(loadingDialog);
        deviceHandler.setDeviceService(deviceService);
        binding.smartPkeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only for a user touch, so the setChecked calls in
                // parseResponseBytes do not send a new switch command.
                if (buttonView.isPressed()) {
                    dispatchSwitch(SmartPkeSettingActivity.this, isChecked);
                }
            }
        });

        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        binding.hiddenPanelTrigger.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Flips the hidden panel between VISIBLE and GONE; returning true consumes the
                // long press so no click follows.
                binding.hiddenPanel.setVisibility(binding.hiddenPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            }
        });
    }

    /**
     * Reads a reply as command byte, status byte, result byte and an optional parameter byte,
     * using it only when byte 0 is 0x32. A reply shorter than 3 bytes reverts the switch the user
     * just flipped. Example: {0x32, 0x00, 0x00, 0x01} turns the switch on, and {0x32, 0x00, 0x00,
     * 0x00} turns it off.
     */
    public final void parseResponseBytes(CommandPacket sendData, ResponsePacket data) {
        byte[] mRespBuffer = data.getData();
        if (mRespBuffer == null || mRespBuffer.length == 0) {
            return;
        }
        if (mRespBuffer[0] == 0x32) {
            if (mRespBuffer.length < 3) {
                binding.smartPkeSwitch.setChecked(!binding.smartPkeSwitch.isChecked());
                return;
            }
            // A failed status with result byte 0x01 undoes the change the tap already made to the
            // switch; any other result byte leaves it as it is.
            if (mRespBuffer[1] != 0x00) {
                if (((mRespBuffer[2] & 0xFF) == 0x01)) {
                    binding.smartPkeSwitch.setChecked(!binding.smartPkeSwitch.isChecked());
                }
            }
            if (mRespBuffer[1] == 0x00) {     // 响应状态执行正常
                if (mRespBuffer[2] == 0x00) { // 执行成功
                    if (mRespBuffer.length > 3) {   // 包含参数
                        binding.smartPkeSwitch.setChecked((mRespBuffer[3] & 0xFF) == 0x01);
                    }
                }
            } else {
                // Status 0xFA and 0x0F get their own dialogs; any other status shows BoxOps_Error
                // with the status in two hex digits, so 0x1B shows as "(1B)".
                if (mRespBuffer[1] == (byte) 0xFA) {
                    showNoPermission();
                } else if (mRespBuffer[1] == 0x0F) {
                    showUnauthorizedOperation();
                } else {
                    showErrorMessage(getResources().getString(R.string.BoxOps_Error) + "(" + String.format("%02X", mRespBuffer[1]) + ")");
                }
            }
        }
    }

    /**
     * Replies to packets of any type but 0x10 are dropped. The dialog opened by sendSwitchCommand
     * is cancelled and onResponseReceived runs before the switch is updated.
     */
    public final void handleResponse(CommandPacket sendData, ResponsePacket data) {
        int command = sendData.getType();
        if (command == 0x10) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
            onResponseReceived();
            parseResponseBytes(sendData, data);
        }
    }

    /**
     * Sends payload {0x00}; prepareCommand runs before the connection check, and nothing is sent
     * while disconnected.
     */
    public final void sendStatusQuery() {
        prepareCommand();
        if (isDeviceConnected()) {
            CommandPacket sendData = new CommandPacket();
            sendData.setType((byte) 0x10);
            sendData.setCommand((byte) 0x32);
            sendData.setData(new byte[]{(byte) 0x00});
            sendCommand(sendData);
        }
    }

    /**
     * Sends payload {0x01, state}, with state 0x01 for on and 0x00 for off, and shows the loading
     * dialog until handleResponse cancels it. While disconnected, nothing is sent.
     */
    public final void sendSwitchCommand(boolean isChecked) {
        if (isDeviceConnected()) {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            CommandPacket sendData = new CommandPacket();
            sendData.setType((byte) 0x10);
            sendData.setCommand((byte) 0x32);
            sendData.setData(new byte[]{(byte) 0x01, isChecked ? (byte) 0x01 : (byte) 0x00});
            sendCommand(sendData);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        binding = ActivitySmartPkeBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped first, so none reach the activity after the device is
        // released.
        if (deviceHandler != null) deviceHandler.removeCallbacksAndMessages(null);
        releaseDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Released on every pause and resumed in onResume, so a fresh status query follows each
        // return to this screen.
        releaseDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeDevice();
        sendStatusQuery();
    }

}
