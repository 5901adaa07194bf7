/*
 * Screen that reads a key box's parameters over the device link, shows them in switches and texts,
 * and writes them back. Commands of type 0x10 go out through sendCommand, and ParamHandler passes
 * each reply message to handleResponse, which closes the loading dialog and lets parseResponse
 * branch on the reply's first byte. Replies chain further calls: a full 0x09 parameter reply may
 * trigger the supply status query, a 0x09 write acknowledgement leads to saveParams or the reset
 * path, and a 0x14 acknowledgement shows the success dialog, whose OK reads everything again. The
 * resetPending flag is shared state that sends acknowledgements down the reset path instead of the
 * normal save path.
 */
package com.torrorix.pkekey.page.keybox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.common.bean.KeyValueBean;
import com.torrorix.pkekey.common.bean.KeyValueListWrapper;
import com.torrorix.pkekey.databinding.ActivityParamsettingsKeyBoxBinding;
import com.torrorix.pkekey.page.common.KeyValueChooseActivity;
import com.torrorix.pkekey.page.keybox.bean.ParamsBean;
import com.torrorix.pkekey.weidget.ECTitleBar;

import util.ClickGuard;

import device.BaseDeviceHandler;
import device.DeviceCallback;

import dialog.DialogUtil;

import helper.TitleBarHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import packet.CommandPacket;
import packet.ResponsePacket;

import config.ConnectionConfig;

import util.HexUtil;

/**
 * 参数设置
 */
public class DeviceParamSettingsActivity extends BaseKeyBoxDeviceActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request codes passed to KeyValueChooseActivity and matched in onActivityResult to tell which
     * chooser returned.
     */
    public static final int REQUEST_POWER_SUPPLY = 0x01;
    public static final int REQUEST_INTERFERENCE = 0x02;
    public static final int REQUEST_EXTRA = 0x03;

    public ActivityParamsettingsKeyBoxBinding binding = null;
    /**
     * Last full parameter block parsed from a 0x09 reply; it is null until one arrives, and
     * onClick refuses to write while it is null.
     */
    public ParamsBean params;
    /**
     * Option lists built by loadOptions from paired resource arrays; findOptionByValue needs each
     * of them to be non-empty.
     */
    public List<KeyValueBean> powerSupplyOptions;
    public List<KeyValueBean> interferenceOptions;
    public List<KeyValueBean> extraOptions;
    /**
     * Current chooser selections, set either from a chooser result or from a device reply;
     * saveParams reads their values when it builds the delay write.
     */
    public KeyValueBean selectedPowerSupply;
    public KeyValueBean selectedInterference;
    public KeyValueBean extraSelection;
    /**
     * True from the moment the reset dialog opens until the reset chain ends or fails;
     * parseResponse checks it to route 0x09 and 0x14 acknowledgements to the reset steps rather
     * than to saveParams.
     */
    public boolean resetPending;
    public Boolean pendingFlag = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with resumeDevice in onResume, so the device link follows the foreground lifecycle
        // of this screen.
        releaseDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeDevice();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityParamsettingsKeyBoxBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        binding.writeButton.setOnClickListener(this);
        binding.titleBar.setCallBack(new ECTitleBar.TitleCallback() {
            @Override
            public boolean onInterceptBack() {
                return TitleBarHelper.shouldIntercept(this);
            }

            @Override
            public void onBackClick() {
                DeviceParamSettingsActivity.this.finish();
            }

            @Override
            public void onRightClick(View view) {
                DeviceParamSettingsActivity.this.openActivity(DeviceSettingFunctionActivity.class);
            }

        });
        // The handler is created after initDevice and receives connectionConfig, loadingDialog and
        // deviceListener; it is the path by which device replies reach handleResponse.
        initDevice();
        deviceHandler = new ParamHandler(this, connectionConfig, this);
        deviceHandler.setLoadingDialog(loadingDialog);
        deviceHandler.setDeviceListener(deviceListener);
        binding.interferenceText.setOnClickListener(this);
        binding.powerSupplyDelayLayout.setOnClickListener(this);
        binding.doubleUnlockSwitch.setOnCheckedChangeListener(this);
        binding.doubleTrunkSwitch.setOnCheckedChangeListener(this);
        binding.interferenceSwitch.setOnCheckedChangeListener(this);
        binding.powerSupplyDelaySwitch.setOnCheckedChangeListener(this);
        binding.resetButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showResetDialog();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        binding.remoteSwitch.setOnCheckedChangeListener(this);
        // loadOptions runs after the handler exists because it ends by sending the first parameter
        // request.
        loadOptions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or missing data leaves the current selection unchanged, and only the
        // two chooser codes are acted on.
        if (resultCode == RESULT_OK && data != null) {
            KeyValueBean result = (KeyValueBean) data.getSerializableExtra(KeyValueChooseActivity.EXTRA_RESULT);
            if (requestCode == REQUEST_POWER_SUPPLY) {
                selectedPowerSupply = result;
                binding.powerSupplyText.setText(result.getKey());
            } else if (requestCode == REQUEST_INTERFERENCE) {
                selectedInterference = result;
                binding.interferenceText.setText(result.getKey());
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        // Each of these two switches shows or hides its detail layout, both for taps and for the
        // setChecked calls made by parseResponse.
        if (id == binding.powerSupplyDelaySwitch.getId()) {
            binding.powerSupplyDelayLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        } else if (id == binding.interferenceSwitch.getId()) {
            binding.interferenceLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        } else if (id == binding.doubleTrunkSwitch.getId()) {
        } else if (id == binding.remoteSwitch.getId()) {
            // isPressed separates a user tap from the programmatic setChecked in parseResponse, so
            // filling the switch from a reply does not send a new command back.
            if (buttonView.isPressed()) {
                sendRemoteSwitch(isChecked);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Rapid repeated clicks are dropped before any branch runs.
        if (ClickGuard.isFastClick()) return;
        if (id == binding.interferenceText.getId()) {
            openInterferenceChooser();
        } else if (id == binding.powerSupplyDelayLayout.getId()) {
            openSupplyChooser();
        } else if (id == binding.writeButton.getId()) {
            // Writing is refused when no parameters have been read yet, or for product type 0x81
            // below product version 0x0f.
            if (null == params || (params.getProductVersion() < 0x0f && params.getProductType() == 0x81)) {
                showErrorMessage(getString(R.string.FUNCTION_NOT_OPEN));
                return;
            }
            showWriteConfirm();
        }
    }

    /**
     * Builds six parameter bytes from the stored params and the two double switches, then asks for
     * confirmation before sending them. Example: auto raise time 5, auto raise on, double unlock
     * on, double trunk off, PKE on and window up mode 2 give {5,1,1,0,1,2}. byteValue keeps only
     * the low 8 bits, so a time of 300 becomes 44. If building the bytes throws, the exception is
     * caught and no dialog appears.
     */
    public final void showWriteConfirm() {
        byte[] arg = new byte[]{0, 0, 0, 0, 0, 0};
        try {
            arg[0] = Integer.decode(params.getAutoRaiseWindowTime() + "").byteValue();
            arg[1] = (byte) (params.isAutoRaiseWindow() ? 1 : 0);
            arg[2] = (byte) (binding.doubleUnlockSwitch.isChecked() ? 1 : 0);
            arg[3] = (byte) (binding.doubleTrunkSwitch.isChecked() ? 1 : 0);
            arg[4] = (byte) (params.getPkeSwitch() ? 1 : 0);
            arg[5] = params.getWindowUpMode();
            new DialogUtil.Builder(context)
                    .setTitle(getString(R.string.ConfirmWriteData))
                    .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendWriteParams(arg);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create()
                    .show();
        } catch (Exception e) {
        }
    }

    /**
     * Puts a leading 1 before content and sends it as command 0x09, so six parameter bytes become
     * seven and an empty array becomes {1}. It shows the loading dialog first; when disconnected
     * it only calls onDeviceNotConnected.
     */
    public final void sendWriteParams(byte[] content) {
        if (isDeviceConnected()) {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            CommandPacket keyCmd = new CommandPacket();
            keyCmd.setType((byte) 0x10);
            keyCmd.setCommand((byte) 0x09);
            byte[] arg = new byte[content.length + 1];
            arg[0] = 1;
            System.arraycopy(content, 0, arg, 1, content.length);
            keyCmd.setData(arg);

            sendCommand(keyCmd);
        } else {
            onDeviceNotConnected();
        }
    }

    /**
     * Sends command 0x09 with data {1} and no parameter bytes; this is the first step of the reset
     * flow.
     */
    public final void sendParamQuery() {
        sendWriteParams(new byte[]{});
    }

    /**
     * Sends command 0x14 with data {1}; the reset flow uses it after the 0x09 acknowledgement when
     * params exist and the product type is not 0x81.
     */
    public final void sendDelayQuery() {
        sendDelayWrite(new byte[]{});
    }

    /**
     * Same framing as sendWriteParams but with command 0x14: a leading 1, then content.
     */
    public final void sendDelayWrite(byte[] content) {
        if (isDeviceConnected()) {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            CommandPacket keyCmd = new CommandPacket();
            keyCmd.setType((byte) 0x10);
            keyCmd.setCommand((byte) 0x14);
            byte[] arg = new byte[content.length + 1];
            arg[0] = 1;
            System.arraycopy(content, 0, arg, 1, content.length);
            keyCmd.setData(arg);
            sendCommand(keyCmd);
        } else {
            onDeviceNotConnected();
        }
    }

    /**
     * Sends command 0x3c with the single data byte 2, the sub-code that the 0x3c branch of
     * parseResponse reads back into remoteSwitch. Unlike most senders here it shows no loading
     * dialog and does nothing when disconnected.
     */
    public final void sendRemoteEnable() {
        if (isDeviceConnected()) {
            CommandPacket keyCmd = new CommandPacket();
            keyCmd.setType((byte) 0x10);
            keyCmd.setCommand((byte) 0x3c);
            byte length = 2;
            byte[] arg = new byte[]{length};
            keyCmd.setData(arg);
            sendCommand(keyCmd);
        }
    }

    public final void sendRemoteSwitch(boolean isChecked) {
        if (isDeviceConnected()) {
            showLoading();
            CommandPacket keyCmd = new CommandPacket();
            keyCmd.setType((byte) 0x10);
            keyCmd.setCommand((byte) 0x3c);
            // The second byte is inverted: checked sends 0 and unchecked sends 1, matching
            // parseResponse, which checks the switch when the reply byte is 0.
            byte[] arg = new byte[]{1, (byte) (isChecked ? 0 : 1)};
            keyCmd.setData(arg);
            sendCommand(keyCmd);
        }
    }

    /**
     * Sends command 0x14 with data {2}; the 0x14 reply with sub-code 2 fills the interference
     * switch, the option and the supply status row in parseResponse.
     */
    public final void sendSupplyStatusQuery() {
        if (isDeviceConnected()) {
            showLoading();
            CommandPacket keyCmd = new CommandPacket();
            keyCmd.setType((byte) 0x10);
            keyCmd.setCommand((byte) 0x14);
            byte[] arg = new byte[]{2};
            keyCmd.setData(arg);
            sendCommand(keyCmd);
        }
    }

    /**
     * Sends command 0x09 with data {0,0}; it is called at start and from the success dialog, and
     * the 0x09 reply whose third byte is 0 is what fills the screen.
     */
    public final void sendParamClear() {
        if (isDeviceConnected()) {
            showLoading();
            CommandPacket keyCmd = new CommandPacket();
            keyCmd.setType((byte) 0x10);
            keyCmd.setCommand((byte) 0x09);
            byte[] arg = new byte[]{0, 0};
            keyCmd.setData(arg);
            sendCommand(keyCmd);

        }
    }

    /**
     * Sends command 0x11 with a leading 1 followed by the bytes HexUtil.shortToBytes returns for
     * delay. The loading dialog is skipped while a reset is pending, and the 0x11 reply shows
     * success only when resetPending is set.
     */
    public final void sendInterferenceDelay(short delay) {
        if (isDeviceConnected()) {
            if (loadingDialog != null && !loadingDialog.isShowing() && !resetPending) {
                loadingDialog.show();
            }
            CommandPacket keyCmd = new CommandPacket();
            keyCmd.setType((byte) 0x10);
            keyCmd.setCommand((byte) 0x11);
            byte[] delayBytes = HexUtil.shortToBytes(delay);
            byte[] arg = new byte[delayBytes.length + 1];

            arg[0] = 1;
            System.arraycopy(delayBytes, 0, arg, 1, delayBytes.length);
            keyCmd.setData(arg);
            sendCommand(keyCmd);
        } else {
            onDeviceNotConnected();
        }
    }

    public final void saveParams() {
        // The delay write is sent only when the power supply section is visible, which
        // parseResponse sets for product types 0x82 and 0x83; otherwise the write is already
        // complete and success is shown.
        int value = binding.powerSupplySection.getVisibility();
        if (value == View.VISIBLE) {
            byte[] arg = new byte[4];
            arg[0] = (byte) (binding.interferenceSwitch.isChecked() ? 1 : 0);
            // The interference value is parsed as two hex digits, for example 0A gives 10; any
            // other length, or no selection, leaves the byte at 0.
            if (selectedInterference != null && selectedInterference.getValue().length() == 2) {
                arg[1] = Byte.parseByte(selectedInterference.getValue(), 16);
            }
            if (selectedPowerSupply != null) {
                // The supply value is parsed as decimal, for example 5 gives 5; no selection
                // leaves 0.
                arg[2] = (byte) Integer.parseInt(selectedPowerSupply.getValue());
            }
            arg[3] = (byte) (binding.powerSupplyDelaySwitch.isChecked() ? 1 : 0);
            // Four bytes go out as {interference on, interference value, supply value, supply
            // delay on}, and sendDelayWrite puts 1 in front of them.
            sendDelayWrite(arg);
        } else {
            showWriteSuccess();
        }
    }

    public final void showResetDialog() {
        if (ClickGuard.isFastClick()) {
            return;
        }
        // The flag is set before the dialog shows, so it is already in place when the confirm
        // button sends the query; cancel clears it, and a fast click returns before it is set.
        resetPending = true;
        new DialogUtil.Builder(context)
                .setMessage(getString(R.string.RESET_BOX_WARNING))
                .setPositiveButton(getString(R.string.RESET_BOX_WARNING_CONFIRM), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendParamQuery();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetPending = false;
                    }
                })
                .create()
                .show();
    }

    /**
     * Success dialog whose OK button calls sendParamClear, so the screen is filled again from the
     * device's next 0x09 reply.
     */
    public final void showWriteSuccess() {
        new DialogUtil.Builder(context)
                .setTitle(getResources().getString(R.string.WriteSuccess))
                .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendParamClear();
                    }
                })
                .setIconType(2)
                .create()
                .show();
    }

    /**
     * Opens the chooser with the option list and the current selection; the result returns to
     * onActivityResult under REQUEST_POWER_SUPPLY, and likewise REQUEST_INTERFERENCE below.
     */
    public final void openSupplyChooser() {
        KeyValueListWrapper data = new KeyValueListWrapper(powerSupplyOptions);
        KeyValueChooseActivity.startForResult(context, data, selectedPowerSupply, getString(R.string.choose_supply), REQUEST_POWER_SUPPLY);
    }

    public final void openInterferenceChooser() {
        KeyValueListWrapper data = new KeyValueListWrapper(interferenceOptions);
        KeyValueChooseActivity.startForResult(context, data, selectedInterference, getString(R.string.choose_interference), REQUEST_INTERFERENCE);
    }

    /**
     * Returns the index of the first case-insensitive match, or 0 when source is null or nothing
     * matches, so a miss reads the same as a match at index 0; target must not be null.
     */
    public final int indexOfIgnoreCase(String target, String[] source) {
        if (source != null) {
            for (int i = 0; i < source.length; i++) {
                if (target.equalsIgnoreCase(source[i])) return i;
            }
        }
        return 0;
    }

    /**
     * Returns the first option whose value equals value ignoring case, or the first option when
     * none does; list must hold at least one element because get(0) runs before the loop. Example:
     * 1e matches an option valued 1E.
     */
    public final KeyValueBean findOptionByValue(String value, List<KeyValueBean> list) {
        KeyValueBean fallback = list.get(0);
        for (int i = 0; i < list.size(); i++) {
            KeyValueBean candidate = list.get(i);
            if (candidate.getValue().equalsIgnoreCase(value)) {
                return candidate;
            }
        }
        return fallback;
    }

    /**
     * Pairs display strings with values by index and stops at the shorter array, so an extra entry
     * in either array is dropped. The lists are complete before the first request goes out at the
     * end, so replies can look options up.
     */
    public final void loadOptions() {
        String[] powerShow = getResources().getStringArray(R.array.KeyBox_PowerSupply_Show);
        String[] powerValue = getResources().getStringArray(R.array.KeyBox_PowerSupply_Value);
        powerSupplyOptions = new ArrayList<>();
        for (int i = 0; i < Math.min(powerShow.length, powerValue.length); i++) {
            powerSupplyOptions.add(new KeyValueBean(powerShow[i], powerValue[i]));
        }

        String[] interferenceShow = getResources().getStringArray(R.array.InterferenceDelay_Show);
        String[] interferenceValue = getResources().getStringArray(R.array.InterferenceDelay_Value);
        interferenceOptions = new ArrayList<>();
        for (int i = 0; i < Math.min(interferenceShow.length, interferenceValue.length); i++) {
            interferenceOptions.add(new KeyValueBean(interferenceShow[i], interferenceValue[i]));
        }
        sendParamClear();
    }

    /**
     * Holds the activity through a WeakReference, so a reply that arrives after the activity has
     * been collected is ignored.
     */
    public static class ParamHandler extends BaseDeviceHandler {
        public WeakReference<DeviceParamSettingsActivity> activityRef;

        public ParamHandler(Activity activity, ConnectionConfig connectionConfig, DeviceCallback callback) {
            super(activity, connectionConfig, callback);
            activityRef = new WeakReference<>((DeviceParamSettingsActivity) activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            DeviceParamSettingsActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }
            if (msg.what == KeyBoxLink.MSG_RESPONSE) {
                // Response messages carry the sent CommandPacket under _byteArray and the
                // ResponsePacket under _byteTag in their data bundle.
                CommandPacket requestPacket = (CommandPacket) msg.getData().getSerializable("_byteArray");
                ResponsePacket responsePacket = (ResponsePacket) msg.getData().getSerializable("_byteTag");
                activity.handleResponse(requestPacket, responsePacket);
            }
        }

    }

    /**
     * Only replies to type 0x10 commands are handled; each one closes the loading dialog and calls
     * onResponseReceived before parseResponse acts on it.
     */
    public final void handleResponse(CommandPacket requestPacket, ResponsePacket responsePacket) {
        if (requestPacket.getType() != 0x10) return;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        onResponseReceived();
        parseResponse(requestPacket, responsePacket);
    }

    /**
     * Branches on the first reply byte; cases 0x09, 0x14, 0x11 and 0x3c equal the command bytes
     * this screen sends. Each branch checks the length before every index it reads, and a null or
     * empty payload is ignored.
     */
    public final void parseResponse(CommandPacket requestPacket, ResponsePacket responsePacket) {
        byte[] result = responsePacket.getData();
        if (null == result || result.length == 0) return;
        switch (result[0]) {
            case 0x09:
                if (result.length < 2) return;
                // A second byte of 0x00 takes the non-error branches, where third byte 0x00
                // carries the parameter block and 0x01 continues a write; other values lead to the
                // permission, update or error messages below.
                if (result[1] == 0x00) {
                    if (result.length < 3) return;
                    if (result[2] == 0x00) {
                        // A block shorter than 0x15 (21) bytes is ignored, as is one that
                        // ParamsBean flags as short; params stays unchanged in both cases.
                        if (result.length >= 0x15) {
                            ParamsBean bean = ParamsBean.parse(result);
                            if (bean.isShortCMD()) {
                                return;
                            }
                            this.params = bean;
                            binding.doubleUnlockSwitch.setChecked(bean.isDoubleUnlock());
                            binding.doubleTrunkSwitch.setChecked(bean.getIsDoubleTrunk());
                            binding.pkeSwitch.setChecked(bean.getPkeSwitch());
                            binding.softwareVersionText.setText(bean.getSoftwareVersion());
                            binding.hardwareVersionText.setText(bean.getHardwareVersion());
                            binding.compileTimeText.setText(bean.getCompileTime());
                            // Remote type 0 hides the remote section; the on/off row is shown only
                            // for type 0x03, which also calls sendRemoteEnable.
                            if (bean.getRemoteType() != 0) {
                                binding.remoteLayout.setVisibility(View.VISIBLE);
                                binding.remoteSwitchLayout.setVisibility(bean.getRemoteType() == 0x03 ? View.VISIBLE : View.GONE);
                                if (bean.getRemoteType() == 0x01) {
                                    binding.remoteTypeText.setText("");
                                    connectionConfig.setRemoteTypeName("");
                                } else if (bean.getRemoteType() == 0x02) {
                                    binding.remoteTypeText.setText("");
                                    connectionConfig.setRemoteTypeName("");
                                } else if (bean.getRemoteType() == 0x03) {
                                    binding.remoteTypeText.setText("");
                                    connectionConfig.setRemoteTypeName("");
                                    sendRemoteEnable();
                                } else {
                                    binding.remoteTypeText.setText("");
                                }
                            } else {
                                binding.remoteLayout.setVisibility(View.GONE);
                            }
                            // Product types 0x82 and 0x83 get the power supply section, filled
                            // from the block, plus a follow-up supply status query; other types
                            // hide both supply layouts, which also makes saveParams skip the delay
                            // write.
                            if (bean.getProductType() == 0x82 || bean.getProductType() == 0x83) {
                                binding.powerSupplySection.setVisibility(View.VISIBLE);
                                binding.powerSupplyDelaySwitch.setChecked(bean.isPowerSupplyDelay());
                                binding.powerSupplyDelayLayout.setVisibility(bean.isPowerSupplyDelay() ? View.VISIBLE : View.GONE);
                                // A delay time that matches no option falls back to the first
                                // supply option.
                                KeyValueBean supplyOption = findOptionByValue(bean.getPowerSupplyDelayTime(), powerSupplyOptions);
                                selectedPowerSupply = supplyOption;
                                if (null != selectedPowerSupply) {
                                    binding.powerSupplyText.setText(selectedPowerSupply.getKey());
                                }
                                sendSupplyStatusQuery();
                            } else {
                                binding.powerSupplySection.setVisibility(View.GONE);
                                binding.supplyStatusLayout.setVisibility(View.GONE);
                            }
                        }
                    } else if (result[2] == 0x01) {
                        // During a reset, missing params or product type 0x81 end the chain at
                        // this 0x09 step; otherwise the 0x14 step follows, and its acknowledgement
                        // ends the reset.
                        if (resetPending) {
                            if (null == this.params || this.params.getProductType() == 0x81) {
                                resetPending = false;
                                showWriteSuccess();
                            } else {
                                sendDelayQuery();
                            }
                        } else {
                            // Outside a reset, a 0x09 acknowledgement continues the normal write
                            // with saveParams.
                            saveParams();
                        }
                    }

                } else if (result[1] == (byte) 0xFA) {
                    // Status 0xFA and status 0x0F both end a pending reset; the generic error
                    // branch below leaves resetPending as it is.
                    resetPending = false;
                    showNoPermission();
                } else if (result[1] == (byte) 0x0F) {
                    resetPending = false;
                    Log.d("", "boot, must update");
                    startFirmwareUpdate();
                } else {
                    showErrorMessage(getResources().getString(R.string.BoxOps_Error) +
                            "(" + String.format("", result[1]) + ")");
                }
                break;
            case 0x14:
                // Every 0x14 reply needs three bytes; a 0x00 status first shows the supply status
                // row, which sub-code 2 may hide again based on byte 6.
                if (result.length < 3) return;
                if (result[1] == 0x00) {
                    binding.supplyStatusLayout.setVisibility(View.VISIBLE);
                    // Sub-code 1 ends both the normal write and the reset chain with the success
                    // dialog.
                    if (result[2] == 0x01) {
                        resetPending = false;
                        showWriteSuccess();
                    } else if (result[2] == 0x02) {
                        // Sub-code 2 needs five bytes: byte 3 equal to 1 turns the interference
                        // switch and layout on, and byte 4 picks the interference option through
                        // findOptionByValue.
                        if (result.length < 5) return;
                        binding.interferenceSwitch.setChecked(result[3] == 1);
                        binding.interferenceLayout.setVisibility(result[3] == 1 ? View.VISIBLE : View.GONE);
                        KeyValueBean interferenceOption = findOptionByValue(String.format("", result[4]), interferenceOptions);
                        selectedInterference = interferenceOption;
                        if (selectedInterference != null) {
                            binding.interferenceText.setText(selectedInterference.getKey());
                        }
                        if (result.length > 6) {
                            // Byte 6 is read only when at least seven bytes arrived; an unsigned
                            // value of 1 shows the supply status row, and any other value hides
                            // it.
                            binding.supplyStatusLayout.setVisibility(((result[6] & 0x0FF) == 1) ? View.VISIBLE : View.GONE);
                        }
                    }
                }
                break;
            case 0x11:
                if (result.length < 2) return;
                // A 0x11 success matters only during a reset and otherwise leaves the screen as it
                // is; every non-zero status clears resetPending.
                if (result[1] == 0x00) {
                    if (resetPending) {
                        resetPending = false;
                        showWriteSuccess();
                    }
                } else {
                    resetPending = false;
                    if (result[1] == (byte) 0xFA) {
                        showNoPermission();
                    } else if (result[1] == (byte) 0x0F) {
                        Log.d("", "boot, must update");
                        startFirmwareUpdate();
                    } else {
                        showErrorMessage(getResources().getString(R.string.BoxOps_Error) +
                                "(" + String.format("", result[1]) + ")");
                    }
                }
                break;
            case 0x16:
                if (result.length < 2) return;
                if (result[1] == 0x00) {
                    // A 0x16 success opens the write confirmation, which reads params.
                    showWriteConfirm();
                }
                break;
            case 0x3c:
                if (result.length < 2) return;
                if (result[1] == 0) {
                    if (result.length < 3) return;
                    // Only sub-code 2 is read; a byte 3 of 0 checks remoteSwitch, mirroring the
                    // inverted byte that sendRemoteSwitch sends.
                    if (result[2] == 2) {
                        if (result.length < 4) return;
                        boolean isChecked = (result[3] == 0);
                        binding.remoteSwitch.setChecked(isChecked);
                    }
                } else {
                    showErrorMessage(getResources().getString(R.string.BoxOps_Error) +
                            "(" + String.format("", result[1]) + ")");
                }
                break;

        }
    }
}
