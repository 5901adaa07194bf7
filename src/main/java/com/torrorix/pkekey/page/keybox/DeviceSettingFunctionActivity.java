/*
 * Lets the user read and change a connected key box's settings: three delays, an RSSI disconnect
 * threshold, an open/close RSSI calibration pair and the RSSI upload switch. Each request is a
 * type 0x10 CommandPacket, sent with sendCommand after loadingDialog is shown. Replies travel
 * through ActivityHandler.handleMessage to handleResponse, which hides the dialog, and then to
 * processResponse, which dispatches on the reply's first byte. A successful 0x36 read is parsed
 * into cmd36 and applied by refreshSettingsView. Successful delay and threshold writes run that
 * read again when the user presses OK on their success dialog.
 */
package com.torrorix.pkekey.page.keybox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.common.bean.KeyValueBean;
import com.torrorix.pkekey.common.bean.KeyValueListWrapper;
import com.torrorix.pkekey.databinding.ActivitySettingFunctionBinding;
import com.torrorix.pkekey.page.common.KeyValueChooseActivity;
import com.torrorix.pkekey.page.keybox.bean.Cmd36Bean;

import util.BoxKeyCodec;
import util.ClickGuard;
import util.ToastUtil2;

import device.BaseDeviceHandler;
import device.DeviceCallback;

import dialog.DialogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import packet.CommandPacket;
import packet.ResponsePacket;

import config.ConnectionConfig;

public class DeviceSettingFunctionActivity extends BaseKeyBoxDeviceActivity implements View.OnClickListener {

    /**
     * Request codes passed to KeyValueChooseActivity; onActivityResult matches them to decide
     * which of the three delay fields the chosen item updates.
     */
    public static final int REQUEST_SUPPLY_DELAY = 100;
    public static final int REQUEST_KEY_DOWN_DELAY = 101;
    public static final int REQUEST_KEY_UP_DELAY = 102;

    public ActivitySettingFunctionBinding binding;

    /**
     * Last successful reply to the 0x36 read-all command, as parsed by Cmd36Bean.parse; it stays
     * null until such a reply arrives, and refreshSettingsView does nothing while it is null.
     */
    public Cmd36Bean cmd36;

    /**
     * Delays in the units sent to the device, one tenth of the number shown on screen: a shown 500
     * is stored as 50. They stay 0 until a choice is made or a 0x36 reply is applied, and the
     * write button refuses to send while any of them is 0.
     */
    public int supplyDelay;
    public int keyDownDelay;
    public int keyUpDelay;

    /**
     * Set by calibrateRssi and kept here because the 0x2B reply handler reads these fields, not
     * the sent payload, to save the pair into connectionConfig and show it in the success dialog.
     */
    public int openRssi;
    public int closeRssi;
    public boolean enabled;
    public boolean uploadRssi;

    /**
     * Choice lists for the three delay pickers, built in initViews; in each entry the key is the
     * number shown and the value is that number divided by ten.
     */
    public KeyValueListWrapper supplyDelayOptions;
    public KeyValueListWrapper keyDownOptions;
    public KeyValueListWrapper keyUpOptions;

    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        binding = ActivitySettingFunctionBinding.inflate(getLayoutInflater());
        setContentView( binding.getRoot());

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseDevice runs after super.onDestroy, so the device set up in initViews is let go
        // when the screen is destroyed.
        releaseDevice();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void initViews() {
        super.initViews();

        initDevice();

        // The handler is built from connectionConfig, loadingDialog and deviceService as they
        // stand right after initDevice, and before connectDevice and requestVersion send anything;
        // replies reach handleResponse through its handleMessage.
        deviceHandler = new ActivityHandler(this, connectionConfig, this);
        deviceHandler.setLoadingDialog(loadingDialog);
        deviceHandler.setDeviceService(deviceService);

        binding.btnWriteDelay.setOnClickListener(this);
        binding.btnResetRemote.setOnClickListener(this);

        binding.tvKeyDownDelay.setOnClickListener(this);
        binding.tvSupplyDelay.setOnClickListener(this);
        binding.tvKeyUpDelay.setOnClickListener(this);
        binding.btnWriteRssi.setOnClickListener(this);
        List<KeyValueBean> list1 = new ArrayList<>();
        // Supply-delay choices run from 200 to 1000 in steps of 20, which gives 41 entries; i =
        // 260 gives key "260" and value "26", so every value fits in the single byte that
        // sendDelayParams writes.
        for (int i=200; i<=1000; i+=20) {
            list1.add(new KeyValueBean(String.valueOf(i), String.valueOf(i/10)));
        }
        supplyDelayOptions = new KeyValueListWrapper(list1);

        List<KeyValueBean> list = new ArrayList<>();
        // Key-down choices start lower, at 100, which gives 46 entries from 100 to 1000; key-up
        // below uses the same range.
        for (int i=100; i<=1000; i+=20) {
            list.add(new KeyValueBean(String.valueOf(i), String.valueOf(i/10)));
        }
        keyDownOptions = new KeyValueListWrapper(list);

        List<KeyValueBean> list2 = new ArrayList<>();
        for (int i=100; i<=1000; i+=20) {
            list2.add(new KeyValueBean(String.valueOf(i), String.valueOf(i/10)));
        }
        keyUpOptions = new KeyValueListWrapper(list2);
        binding.btnCalibrate.setOnClickListener(this);


        // The initial switch and panel state come from the locally stored deviceConfig, not from
        // the device; a later 0x36 reply overwrites the upload switch through refreshSettingsView.
        enabled = this.deviceConfig.isFunctionEnabled();
        binding.layoutFunction.setVisibility(enabled ? View.VISIBLE : View.GONE);
        binding.switchFunction.setChecked(enabled);

        boolean rssiUploading = this.deviceConfig.isUploadRssi();
        binding.switchUploadRssi.setChecked(rssiUploading);
        // Every change of this switch copies the stored upload flag back onto switchUploadRssi.
        // That keeps the upload switch in line with what was last saved in deviceConfig: by
        // refreshSettingsView, a tap on the upload switch, or turning the function off.
        binding.switchFunction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean uploadRssi = DeviceSettingFunctionActivity.this.deviceConfig.isUploadRssi();
                binding.switchUploadRssi.setChecked(uploadRssi);

                // isPressed tells a user tap apart from a programmatic setChecked call, such as
                // the one at start-up or in refreshSettingsView, so only taps save the flag and
                // send commands.
                if (buttonView.isPressed()) {
                    DeviceSettingFunctionActivity.this.deviceConfig.setFunctionEnabled(isChecked);

                    binding.layoutFunction.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Turning the function off also forces RSSI upload off, both in deviceConfig
                    // and on the device through command 0x25; if the device is not connected, only
                    // the local flag changes and a toast is shown.
                    if (!isChecked) {
                        DeviceSettingFunctionActivity.this.deviceConfig.setUploadRssi(false);
                        sendUploadRssi(false);
                    }
                }
            }
        });
        binding.switchUploadRssi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same isPressed check: the copy made by the function switch's listener and the
                // setChecked in refreshSettingsView must not send a 0x25 command.
                if (buttonView.isPressed()) {
                    DeviceSettingFunctionActivity.this.deviceConfig.setUploadRssi(isChecked);
                    sendUploadRssi(isChecked);
                }
            }
        });

        connectDevice();

        if (connectionConfig != null) {
            // The OTA section is hidden for connection type "TA" and shown for any other type;
            // when connectionConfig is null, its visibility stays as the layout sets it.
            binding.layoutOta.setVisibility(connectionConfig.getType().equals("TA")? View.GONE: View.VISIBLE);
        }
        binding.btnOta.setOnClickListener(this);

        // Reads all parameters with 0x36; if the device is not connected yet, this returns without
        // sending, and the delay fields keep their zero defaults.
        requestVersion();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed choice that carries data is applied; a cancelled picker leaves the
        // current value unchanged.
        if (resultCode == RESULT_OK && data != null) {

            KeyValueBean item = (KeyValueBean) data.getSerializableExtra(KeyValueChooseActivity.EXTRA_RESULT);
            if (item == null) return;

            // The item's value is the stored tenth and its key is the number shown: picking "480"
            // stores 48 and displays 480.
            int value = Integer.parseInt(item.getValue());
            if (requestCode == REQUEST_SUPPLY_DELAY) {
                supplyDelay = value;
                binding.tvSupplyDelay.setText(item.getKey());

            } else if (requestCode == REQUEST_KEY_DOWN_DELAY) {
                keyDownDelay = value;
                binding.tvKeyDownDelay.setText(item.getKey());

            } else if (requestCode == REQUEST_KEY_UP_DELAY) {
                keyUpDelay = value;
                binding.tvKeyUpDelay.setText(item.getKey());

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == binding.btnResetRemote.getId()) {

            confirmResetRemote();

        } else if (v.getId() == binding.btnWriteDelay.getId()) {
            if (ClickGuard.isFastClick()) return;

            // A 0 means the delay was never chosen and never read from the device, so the write is
            // refused until all three have values.
            if (keyDownDelay == 0 || keyUpDelay == 0 || supplyDelay == 0 ) {
                showErrorMessage(getString(R.string.please_input_params));
                return;
            }

            // 提示写入数据
            new DialogUtil.Builder(context)
                    .setMessage(getString(R.string.ConfirmWriteData))
                    .setPositiveButton(getResources().getString(R.string.ok),  new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendDelayParams();
                        }
                    }).setNegativeButton(getString(R.string.cancel), null)
                    .create().show();

        } else if (v.getId() == binding.btnWriteRssi.getId()) {

            // The keyboard is hidden before the fast-click guard, so it closes even when the guard
            // swallows the tap.
            BoxKeyCodec.hideKeyboard(this, binding.etDisconnectRssi);

            if (ClickGuard.isFastClick()) return;
            // 提示写入数据
            new DialogUtil.Builder(context)
                    .setMessage(getString(R.string.ConfirmWriteData))
                    .setPositiveButton(getResources().getString(R.string.ok),  new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendDisconnectRssi();
                        }
                    }).setNegativeButton(getString(R.string.cancel), null)
                    .create().show();

        } else if (v.getId() == binding.tvSupplyDelay.getId()) {

            // The current value is passed as the preselected entry in the same shape as the list
            // entries, shown number (stored times ten) and stored value; before any value is set,
            // that pair is 0 and 0, which matches no entry in the lists.
            KeyValueChooseActivity.startForResult(context,
                    supplyDelayOptions, new KeyValueBean(supplyDelay * 10, supplyDelay),
                    getString(R.string.PLEASE_SELECT), REQUEST_SUPPLY_DELAY);

        } else if (v.getId() == binding.tvKeyUpDelay.getId()) {

            KeyValueChooseActivity.startForResult(context,
                    keyUpOptions, new KeyValueBean(keyUpDelay * 10, keyUpDelay),
                    getString(R.string.PLEASE_SELECT), REQUEST_KEY_UP_DELAY);

        } else if (v.getId() == binding.tvKeyDownDelay.getId()) {
            KeyValueChooseActivity.startForResult(context,
                    keyDownOptions, new KeyValueBean(keyDownDelay * 10, keyDownDelay),
                    getString(R.string.PLEASE_SELECT), REQUEST_KEY_DOWN_DELAY);

        } else if (v.getId() == binding.btnFactoryParams.getId()) {

            // 此按钮无操作

        } else if (v.getId() == binding.btnCalibrate.getId()) {
            calibrateRssi();

        } else if (v.getId() == binding.btnOta.getId()){
            DevicesOtaV2FireWareActivity.start(this);
        }
    }

    /**
     * 长下、短下、开锁延时
     */
    public final void sendDelayParams() {
        // When the device is not connected, nothing is sent and no message is shown.
        if (!isDeviceConnected()) return;

        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        CommandPacket request = new CommandPacket();
        request.setType((byte) 0x10);
        request.setCommand((byte) 0x34);
        // The payload order is supply delay, key-down delay, key-up delay, one byte each; the
        // stored values are at most 100, so the byte casts keep them whole.
        byte[] data = new byte[]{
                (byte) supplyDelay,
                (byte) keyDownDelay,
                (byte) keyUpDelay,
        };
        request.setData(data);

        sendCommand(request);
    }

    /**
     * 蓝牙断开锁车
     */
    public final void sendDisconnectRssi() {
        // Text that is empty or not an integer is rejected with the same toast, before the
        // connection is checked.
        String value = binding.etDisconnectRssi.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            ToastUtil2.show(getString(R.string.Please_Set_Rssi));
            return;
        }
        int rssi;
        try {
            rssi = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            ToastUtil2.show(getString(R.string.Please_Set_Rssi));
            return;
        }
        if (!isDeviceConnected()) return;

        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        CommandPacket request = new CommandPacket();
        request.setType((byte) 0x10);
        request.setCommand((byte) 0x33);
        // Only the low eight bits of the entered number are sent: -70 goes out as -70, but 200
        // goes out as -56 and 300 as 44.
        byte[] data = new byte[]{
                (byte) rssi
        };
        request.setData(data);

        sendCommand(request);
    }

    /**
     * RSSI上传开关
     */
    public final void sendUploadRssi(boolean on) {
        // Unlike the other senders, this one tells the user when the device is disconnected
        // instead of returning silently.
        if (isDeviceConnected()) {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            CommandPacket request = new CommandPacket();
            request.setType((byte) 0x10);
            request.setCommand((byte) 0x25);
            byte[] data = new byte[]{
                    (byte) (on ? 1 : 0)
            };
            request.setData(data);

            sendCommand(request);
        } else {
            ToastUtil2.show(getString(R.string.need_device_connected));
        }
    }

    /**
     * 校准
     */
    public final void calibrateRssi() {
        if (ClickGuard.isFastClick()) return;

        String open = binding.etOpenRssi.getText().toString().trim();
        String close = binding.etCloseRssi.getText().toString().trim();

        if (TextUtils.isEmpty(open) || TextUtils.isEmpty(close)) {
            ToastUtil2.show(getString(R.string.Please_Set_Rssi));
        } else {
            try {
                // A parse failure on the close value leaves openRssi already changed, while
                // closeRssi keeps its previous value.
                openRssi = Integer.parseInt(open);
                closeRssi = Integer.parseInt(close);
            } catch (NumberFormatException e) {
                ToastUtil2.show(getString(R.string.Please_Set_Rssi));
                return;
            }

            // 校准
            sendRssiCalibration((byte) openRssi, (byte) closeRssi);
        }
    }

    /**
     * 发送RSSI校准
     */
    public final void sendRssiCalibration(byte open, byte close) {
        if (!isDeviceConnected()) return;

        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        CommandPacket request = new CommandPacket();
        request.setType((byte) 0x10);
        request.setCommand((byte) 0x2B);
        byte[] data = new byte[]{
                open, close
        };
        request.setData(data);

        sendCommand(request);
    }



    public final void processResponse(CommandPacket request, ResponsePacket response) {

        // The first reply byte names the command being answered. For status replies, the second
        // byte is the result: 0x00 success, -6 no permission, 0x0F unauthorized, and anything else
        // an error shown with that byte in two-digit hex, so a status of 0x05 appends "(05)". A
        // null or empty reply, or a first byte with no case, is ignored.
        byte[] received = response.getData();

        if (received != null && received.length != 0) {
            switch (received[0]) {

                case 0x23:

                    // A status reply shorter than two bytes is dropped without any message.
                    if (received.length < 2) return;
                    if (received[1] == 0x00) {
                        showResetSuccess();

                    } else if (received[1] == -6) {
                        showNoPermission();

                    } else if (received[1] == 0x0F) {
                        showUnauthorizedOperation();

                    } else {
                        showErrorMessage(getResources().getString(R.string.BoxOps_Error)+"("+String.format("%02X",received[1])+")");
                    }

                    break;

                case 0x25:
                    if (received.length < 2) return;
                    if (received[1] == 0x00) {
                        ToastUtil2.show(getResources().getString(R.string.success));

                    } else if (received[1] == -6) {
                        showNoPermission();

                    } else if (received[1] == 0x0F) {
                        showUnauthorizedOperation();

                    } else {
                        showErrorMessage(getResources().getString(R.string.BoxOps_Error)+"("+String.format("%02X",received[1])+")");
                    }
                    break;

                case 0x2B: // 校准
                    if (received.length < 2) return;
                    if (received[1] == 0x00) {

                        // The values from calibrateRssi are stored in connectionConfig only on
                        // success; a failure shows a dialog and leaves the stored pair as it was.
                        connectionConfig.setOpenRssi(openRssi);
                        connectionConfig.setCloseRssi(closeRssi);

                        new DialogUtil.Builder(this)
                                .setMessage(String.format(getResources().getString(R.string.Rssi_Calibration_Success), openRssi, closeRssi))
                                .setIconType(2)
                                .create().show();

                    } else if (received[1] == -6) {
                        showNoPermission();

                    } else if (received[1] == 0x0F) {
                        showUnauthorizedOperation();

                    } else {
                        new DialogUtil.Builder(this)
                                .setMessage(getResources().getString(R.string.Rssi_Calibration_Fail))
                                .setIconType(1)
                                .create().show();
                    }
                    break;


                case 0x30:
                    // A report needs five bytes: bytes 1, 3 and 4 are read as unsigned, and byte 2
                    // is not shown; a shorter report replaces the text with an error label.
                    if (received.length < 5) {
                        binding.tvRssi.setText("RSSI报文错误");
                        return;
                    }

                    // Masking with 0xFF turns a signed byte of -70 into 186 before it is
                    // displayed.
                    int rssi = (received[1] & 0xFF);
                    int open = (received[3] & 0xFF);
                    int close = (received[4] & 0xFF);

                    binding.tvRssi.setText("RSSI: "+rssi+"("+open+"/"+close+")");

                    break;

                case 0x33: // 断开|开锁寻车距离
                    if (received.length < 2) return;

                    if (received[1] == 0x00) {
                        showWriteSuccessOnly();

                    } else if (received[1] == -6) {
                        showNoPermission();

                    } else if (received[1] == 0x0F) {
                        showUnauthorizedOperation();

                    } else {
                        showErrorMessage(getResources().getString(R.string.BoxOps_Error)+"("+String.format("%02X",received[1])+")");
                    }
                    break;


                case 0x36: // 全部参数
                    if (received.length < 2) return;

                    if (received[1] == 0x00) {

                        // A successful read replaces cmd36 as a whole and redraws every field from
                        // it.
                        cmd36 = Cmd36Bean.parse(received);

                        refreshSettingsView();

                    } else if (received[1] == -6) {
                        showNoPermission();

                    } else if (received[1] == 0x0F) {
                        showUnauthorizedOperation();

                    } else {
                        showErrorMessage(getResources().getString(R.string.BoxOps_Error)+"("+String.format("%02X",received[1])+")");
                    }
                    break;


                case (byte) 0x34: // 长下短下开锁

                    if (received.length < 2) return;

                    if (received[1] == 0x00) {
                        showWriteSuccess();

                    } else if (received[1] == -6) {
                        showNoPermission();

                    } else if (received[1] == 0x0F) {
                        showUnauthorizedOperation();

                    } else {
                        showErrorMessage(getResources().getString(R.string.BoxOps_Error)+"("+String.format("%02X",received[1])+")");
                    }
                    break;
            }
        }
    }


    /**
     * Copies a parsed 0x36 reply into the delay fields, so that later writes start from the
     * device's values, and into the views. There, delays are shown times ten and run time is
     * divided by sixty with integer division, so 150 becomes 2. The upload flag is also written to
     * deviceConfig, which the function switch copies from on its next change.
     */
    public final void refreshSettingsView() {
        if (cmd36 != null) {

            supplyDelay = cmd36.getZaSupplyDelay();
            keyUpDelay = cmd36.getZaKeyUpDelay();
            keyDownDelay = cmd36.getZaKeyDownDelay();

            binding.tvKeyDownDelay.setText("" + cmd36.getZaKeyDownDelay() * 10);
            binding.tvKeyUpDelay.setText("" + cmd36.getZaKeyUpDelay() * 10);
            binding.tvSupplyDelay.setText("" + cmd36.getZaSupplyDelay() * 10);
            binding.etDisconnectRssi.setText("" + cmd36.getDisconnectSafeRssi());
            binding.tvRunTime.setText("" + cmd36.getRunTime() / 60);

            uploadRssi = cmd36.isUploadRssi();
            binding.switchUploadRssi.setChecked(uploadRssi);

            binding.etOpenRssi.setText("" + cmd36.getOpenRssi());
            binding.etCloseRssi.setText("" + cmd36.getCloseRssi());

            if (this.deviceConfig != null) {
                this.deviceConfig.setUploadRssi(cmd36.isUploadRssi());
            }
        }
    }


    /**
     * Asks for confirmation, then requestSettings sends the 0x23 command with no payload; a
     * successful 0x23 reply opens showResetSuccess.
     */
    public final void confirmResetRemote() {
        if (ClickGuard.isFastClick()) return;

        new DialogUtil.Builder(context)
                .setTitle(getString(R.string.reset_remote_warning))
                .setPositiveButton(getString(R.string.reset_remote_warning_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestSettings();
                    }

                }).setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }

    /**
     * 发送重置遥控命令
     */
    public final void requestSettings() {
        if (!isDeviceConnected()) return;

        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        CommandPacket request = new CommandPacket();
        request.setType((byte) 0x10);
        request.setCommand((byte) 0x23);

        sendCommand(request);
    }

    /**
     * 读取全部参数
     */
    public final void requestVersion() {
        if (!isDeviceConnected()) return;

        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        CommandPacket request = new CommandPacket();
        request.setType((byte) 0x10);
        request.setCommand((byte) 0x36);

        sendCommand(request);
    }

    /**
     * Sends 0x2F with no payload; processResponse has no case for a reply starting with 0x2F, so
     * the reply only dismisses the loading dialog.
     */
    public final void requestReset() {
        if (!isDeviceConnected()) return;

        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        CommandPacket request = new CommandPacket();
        request.setType((byte) 0x10);
        request.setCommand((byte) 0x2F);

        sendCommand(request);
    }



    /**
     * Shown after a successful 0x34 delay write; pressing OK re-reads all parameters with 0x36, so
     * the fields show what the device now holds.
     */
    public final void showWriteSuccess() {
        new DialogUtil.Builder(context)
                .setMessage(getResources().getString(R.string.WriteSuccess))
                .setPositiveButton(getResources().getString(R.string.ok),  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestVersion();
                    }
                })
                .setIconType(2).create().show();
    }

    /**
     * Used for the 0x33 threshold write, and it also re-reads with 0x36 when OK is pressed.
     */
    public final void showWriteSuccessOnly() {
        new DialogUtil.Builder(context)
                .setMessage(getResources().getString(R.string.WriteSuccess))
                .setPositiveButton(getResources().getString(R.string.ok),  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestVersion();
                    }
                })
                .setIconType(2).create().show();
    }

    /**
     * Unlike the write dialogs, OK here only closes the dialog and nothing is re-read.
     */
    public final void showResetSuccess() {
        new DialogUtil.Builder(context)
                .setMessage(getResources().getString(R.string.reset_remote_success))
                .setPositiveButton(getResources().getString(R.string.ok),  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setIconType(2).create().show();
    }


    /**
     * Every request built in this class has type 0x10, so each reply to them hides the loading
     * dialog before it is processed; replies to requests of any other type are ignored here.
     */
    public final void handleResponse(CommandPacket request, ResponsePacket response) {
        if (request.getType() == 0x10) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
            processResponse(request, response);
        }
    }

    /**
     * Handler that holds the activity only through a WeakReference, so a queued message cannot
     * keep a destroyed activity alive; once the activity is collected, messages are dropped after
     * the base handler has seen them.
     */
    public static class ActivityHandler extends BaseDeviceHandler {

        public WeakReference<DeviceSettingFunctionActivity> activityRef;

        public ActivityHandler(Activity activity, ConnectionConfig connectionConfig, DeviceCallback deviceCallback) {
            super(activity, connectionConfig, deviceCallback);
            // The cast requires the Activity passed in to be a DeviceSettingFunctionActivity; an
            // Activity of any other type throws ClassCastException here.
            activityRef = new WeakReference<DeviceSettingFunctionActivity>((DeviceSettingFunctionActivity) activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The base handler sees every message first, and this class then adds the screen's own
            // handling.
            super.handleMessage(msg);

            DeviceSettingFunctionActivity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {
                case KeyBoxLink.MSG_CONNECTION: {

                    if (msg.arg1 == KeyBoxLink.STATE_DISCONNECTED) {
                        // A disconnect only shows a delayed message; no request is resent.
                        activity.showDelayedMessage(200, activity.getString(R.string.need_device_connected));
                    }
                    break;
                }

                case KeyBoxLink.MSG_RESPONSE: {
                    // The request and response packets travel in the message bundle under the keys
                    // "_byteArray" and "_byteTag".
                    activity.handleResponse(
                            (CommandPacket) msg.getData().getSerializable("_byteArray"),
                            (ResponsePacket) msg.getData().getSerializable("_byteTag"));
                    break;
                }
            }
        }

    }


}
