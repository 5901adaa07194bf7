/*
 * Runs the screen that pairs physical remote keys with a connected key box and clears the keys it
 * holds. Each action sends a type-16 CommandPacket through the base class's sendCommand(). Replies
 * come back through RemotesManageHandler into handleResponse(), which routes them by command code
 * in processReply(). Pairing is started with command 15 and then polled with command 11; each
 * reply issues the next request until the countdown ends or the key limit is hit. Clearing chains
 * a password dialog, a seed request (command 4), storing a derived key and the clear command (12).
 */
package com.torrorix.pkekey.page.keymanage;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.databinding.ActivityRemoteControlManageBinding;
import com.torrorix.pkekey.page.helpcenter.HelpCenterV3Activity;

import helper.PairingHelper;

import util.BoxKeyCodec;
import util.ClickGuard;
import util.ToastUtil;

import device.BaseDeviceHandler;
import device.DeviceCallback;

import dialog.DialogUtil;
import dialog.PasswordDialog;

import packet.CommandPacket;
import packet.ResponsePacket;

import config.ConnectionConfig;

import java.lang.ref.WeakReference;

/**
 * Holds keyCount and the pairing flag, which the click handlers, the back key and the reply parser
 * all read. UI updates run from reply handling on the handler.
 */
public class RemotesManageActivity extends BaseKeyBoxDeviceActivity implements View.OnClickListener {

    private ActivityRemoteControlManageBinding binding;

    public static final int MAX_KEYS = 6; // 配对最大按键数
    public static final int PAIRING_TIMEOUT_SECONDS = 30; // 配对超时(秒)

    /**
     * Last paired-key count the box reported. The pair button compares it with MAX_KEYS, and the
     * command 11 reply compares it with the final count to choose which end state to show.
     */
    private int keyCount = 0;

    private boolean pairing; // 是否处于“机械钥匙配对”模式

    private AnimationDrawable animationDrawable;

    private PairingHelper pairingHelper;

    private int timeOut;

    @Override
    public void initViews() {
        // The base class runs first, so the fields used below (loadingDialog, connectionConfig,
        // deviceListener) are whatever it has set up by then.
        super.initViews();

        binding.titleBar.backButton.setOnClickListener(this);
        binding.titleBar.titleText.setText(getResources().getString(R.string.BoxKeyManage));
        binding.manageKeysButton.setOnClickListener(this);
        binding.finishButton.setOnClickListener(this);
        binding.pairButton.setOnClickListener(this);
        binding.helpButton.setOnClickListener(this);
        binding.clearKeysButton.setOnClickListener(this);

        initDevice();

        // The handler is built after initDevice() and gets this activity as its DeviceCallback, so
        // device messages reach handleResponse() through it.
        deviceHandler = new RemotesManageHandler(this, connectionConfig, this);
        deviceHandler.setLoadingDialog(loadingDialog);
        deviceHandler.setDeviceListener(deviceListener);

        // The cast needs the layout's pairing image drawable to be an AnimationDrawable, or it
        // throws ClassCastException.
        animationDrawable = (AnimationDrawable) binding.pairingAnimationImage.getDrawable();

        pairingHelper = new PairingHelper();
    }

    /**
     * Returns without saving when the helper or connection config is missing. The device id is
     * turned into a String by concatenation before it is stored with the uuid and key.
     */
    private void storeRemoteKey(String uuid, String key) {
        if (pairingHelper == null || connectionConfig == null) return;

        String deviceId = connectionConfig.getDeviceId() + "";

        pairingHelper.saveKey(uuid, key, deviceId);
    }

    @Override
    public void onBackPressed() {
        // Back is refused while pairing is true, so the user cannot leave mid-pairing. The
        // title-bar back button goes through this same check.
        if (!pairing) {
            super.onBackPressed();
        } else {
            ToastUtil.show(RemotesManageActivity.this, getResources().getString(R.string.PairingKeysNotAllowExit));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so the pairing countdown and polling are not cut off by screen
        // timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        binding = ActivityRemoteControlManageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // binding must be inflated before initViews(), which sets listeners on its views.
        initWindow();
        initViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == binding.titleBar.backButton.getId()) {
            onBackPressed();
            return;
        }

        if (id == binding.manageKeysButton.getId()) {
            // ClickGuard drops rapid repeat taps, so a double tap does not open the page twice or
            // send two pairing commands.
            if (ClickGuard.isFastClick()) return;
            if (isDeviceConnected()) {
                openActivity(RemoteKeyManageActivity.class);
            } else {
                showMessage(getString(R.string.need_device_connected));
            }
        } else if (id == binding.pairButton.getId()) {
            if (ClickGuard.isFastClick()) return;
            // At six paired keys there is no free slot, so no pairing command is sent.
            if (keyCount == MAX_KEYS) {
                showErrorMessage(getString(R.string.NoEnablePosition));
                return;
            }
            startPairing();
        } else if (id == binding.finishButton.getId()) {
            finishPage();
            // Clears the flag after finishPage(), so back presses are allowed again if the page is
            // still showing.
            pairing = false;
        } else if (id == binding.helpButton.getId()) {
            openActivity(HelpCenterV3Activity.class);
        } else if (id == binding.clearKeysButton.getId()) {
            showClearKeysDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeDevice();
        // Re-reads the paired count (command 18) on every resume, so the counters reflect changes
        // made on other pages.
        requestStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the device link whenever the page leaves the foreground. onResume() reacquires
        // it.
        releaseDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the frame animation and drops the reference. setAnimating() fetches the drawable
        // again if it is needed later.
        if (animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable = null;
        }
    }

    /** 设备返回解析  Parses replies from the device.  */
    private void handleResponse(CommandPacket request, ResponsePacket response) {
        byte reqType = request.getType();
        // Replies to any request type other than 16 are ignored here and do not cancel the
        // timeout.
        if (reqType != 16) return;

        onResponseReceived(); // 收到回包取消超时 cancel timeout

        processReply(request, response);
    }

    /** 按功能码处理 Handles replies by the command type. */
    private void processReply(CommandPacket request, ResponsePacket response) {
        // In every reply r[1] holds the status code (0 means success), and the bytes after it
        // depend on the command.
        byte[] r = response.getData();
        byte command = request.getCommand();
        switch (command) {
            case 18:
                // Too-short replies are dropped silently, leaving the counters as they were.
                if (r == null || r.length < 2) return;
                if (r[1] == 0) {
                    if (r.length >= 3) {
                        // Masking reads the byte as unsigned, so 0x03 gives 3 paired keys and 6 -
                        // 3 = 3 remaining.
                        keyCount = r[2] & 0xFF; // 配对按键数量   Paired keys count
                        binding.pairedCountText.setText(String.valueOf(keyCount));
                        binding.remainingCountText.setText(String.valueOf(MAX_KEYS - keyCount));
                    }
                } else if (r[1] == -6) { // 设备未激活 The device has not been activated.
                    showNoPermission();
                } else if (r[1] == 15) { // 设置密码 set password
                    showUnauthorizedOperation();
                } else {
                    // Unknown codes are shown as two hex digits. For example, r[1] = -3 formats as
                    // "FD".
                    showErrorMessage(getResources().getString(R.string.BoxOps_Error) + "(" + String.format("%02X", r[1]) + ")");
                }
                break;

            case 12:
                if (r == null || r.length < 2) return;
                if (r[1] == 0) {
                    // A successful clear sets the local count to zero as well, so the pair button
                    // is usable again.
                    keyCount = 0;
                    showSuccessMessage(getString(R.string.ClearKeysSuccess));
                    binding.remainingCountText.setText(String.valueOf(MAX_KEYS));
                    binding.pairedCountText.setText(String.valueOf(0));
                } else if (r[1] == -6) {
                    showNoPermission();
                } else if (r[1] == 15) {
                    showUnauthorizedOperation();
                } else {
                    showErrorMessage(getResources().getString(R.string.BoxOps_Error) + "(" + String.format("%02X", r[1]) + ")");
                }
                break;

            case 15:  // 机械钥匙配对主流程  Main flow: mechanical key pairing
                if (r == null || r.length < 2) return;
                if (r[1] == 0) {
                    // Status 0 with no state byte is ignored. State 1 means pairing finished,
                    // state 2 means the box accepted the start request.
                    if (r.length < 3) return;
                    if (r[2] == 1) { // 成功 Success
                        if (r.length >= 4) {
                            // This byte is stored without the 0xFF mask that command 18 uses.
                            keyCount = r[3];
                            binding.pairedCountText.setText(String.valueOf(keyCount));
                            binding.remainingCountText.setText(String.valueOf(MAX_KEYS - keyCount));
                        }
                        resetUiState();
                    } else if (r[2] == 2) { // 进入配对模式 Enter pairing mode.
                        // Switches the screen to pairing mode and starts the command 11 polling
                        // chain.
                        enterPairingMode();
                    }
                } else if (r[1] == -6) {
                    showNoPermission();
                } else if (r[1] == 15) {
                    showUnauthorizedOperation();
                } else {
                    showErrorMessage(getResources().getString(R.string.BoxOps_Error) + "(" + String.format("%02X", r[1]) + ")");
                }
                break;

            case 11: // 查询超时  Query timeout
                if (r == null || r.length < 2) return;
                if (r[1] == 0) {
                    if (r.length < 4) return;
                    // Reply layout is r[2] = keys paired so far and r[3] = seconds left.
                    byte pairedCount = r[2];
                    byte secondsLeft = r[3];
                    // The countdown runs only while seconds remain and fewer than MAX_KEYS keys
                    // are paired.
                    if (secondsLeft > 0 && pairedCount != MAX_KEYS) {
                        if (binding.countdownLayout.getVisibility() != View.VISIBLE)
                            binding.countdownLayout.setVisibility(View.VISIBLE);
                        // The progress bar counts elapsed time: with 12 seconds left it shows
                        // 30 - 12 = 18 of a maximum of 30.
                        binding.countdownProgress.setProgress(PAIRING_TIMEOUT_SECONDS - secondsLeft);
                        binding.countdownText.setText(String.format("%ss", secondsLeft));
                        binding.pairedCountText.setText(String.valueOf(pairedCount));
                        binding.remainingCountText.setText(String.valueOf(MAX_KEYS - pairedCount));

                        // 持续轮询配对状态（配对进行中才有意义）
                        if (pairing) {
                            // No timer drives polling: each command 11 reply sends the next
                            // request, so the chain ends only when this else branch or an error
                            // branch is taken.
                            requestPairingProgress();
                        } else {
                            requestPairingStart();
                        }
                    } else { // secondsLeft == 0 || pairedCount == MAX_KEYS
                        // keyCount still holds the count from before pairing. If nothing changed
                        // (say 2 before and 2 now), the idle screen shows the result tip. If 2
                        // became 3, the UI resets without it.
                        if (keyCount == pairedCount) {
                            showIdleResultState();
                        } else {
                            resetUiState();
                        }
                        // Updated only after the comparison above. Moving this line earlier would
                        // make the comparison always match.
                        keyCount = pairedCount;
                        binding.pairedCountText.setText(String.valueOf(keyCount));
                        binding.remainingCountText.setText(String.valueOf(MAX_KEYS - keyCount));
                    }
                } else if (r[1] == -6) {
                    // Any error while polling leaves pairing mode first, so the back key and
                    // buttons work again.
                    resetUiState();
                    showNoPermission();
                } else if (r[1] == 15) {
                    resetUiState();
                    showUnauthorizedOperation();
                } else {
                    resetUiState();
                    showErrorMessage(getResources().getString(R.string.BoxOps_Error) + "(" + String.format("%02X", r[1]) + ")");
                }
                break;
            case 4:
                if (r != null && r.length >= 2) {
                    if (r[1] == 0) { // 成功 Success
                        if (r.length >= 3) {
                            // r[2] gives the seed length. With a length of 4 the reply must be at
                            // least 3 + 4 = 7 bytes, and bytes 3 to 6 are copied.
                            int seedlen = r[2] & 0xFF;
                            if (r.length >= (3 + seedlen)) {
                                byte[] seed = new byte[seedlen];
                                System.arraycopy(r, 3, seed, 0, seedlen);

                                // 转成 HEX
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < seedlen; i++) {
                                    // Each byte becomes two uppercase hex digits, so {0x0A, 0xFF}
                                    // gives "0AFF".
                                    sb.append(String.format("%02X", seed[i]));
                                }

                                if (connectionConfig != null) {
                                    // The hex seed is stored, then passed to deriveKey(), and the
                                    // result is saved with the box uuid through storeRemoteKey().
                                    connectionConfig.setSeed(sb.toString());

                                    String key = connectionConfig.deriveKey(sb.toString());

                                    storeRemoteKey(connectionConfig.getUuid(), key);
                                }

                                // The clear command is sent only after the seed step succeeds.
                                // Without a successful password reply, the keys are never cleared.
                                requestClearKeys();
                            } else {
                                // A seed shorter than its length byte claims ends the session and
                                // resets the auth state. The error text appears only if a message
                                // dialog is already showing.
                                resetSession();
                                setAuthState(0);

                                if (messageDialog != null && messageDialog.isShowing()) {
                                    messageDialog.setMessage(getResources().getString(R.string.pleaseCheckSeed_error));
                                }
                            }
                        }
                    } else { // 其他错误码 Other error code.
                        // A non-zero status here is treated as a password failure and the hex code
                        // is appended to the message.
                        setAuthState(0);

                        if (messageDialog != null && messageDialog.isShowing()) {
                            messageDialog.setMessage(getResources().getString(R.string.pleaseCheckPw_len6) + "(" + String.format("%02X", r[1]) + ")");
                        }
                    }
                }
                break;
        }
    }

    /**
     * 进入机械钥匙配对模式： 状态显示 + 启动轮询 Enters key pairing mode: displays status and starts polling.
     */
    private void enterPairingMode() {
        // When disconnected, the screen stays as it was and only a delayed message is shown.
        if (isDeviceConnected()) {
            pairing = true;
            binding.idleLayout.setVisibility(View.GONE);
            binding.actionLayout.setVisibility(View.GONE);
            binding.resultTip.setVisibility(View.GONE);
            binding.pairingLayout.setVisibility(View.VISIBLE);
            // The maximum matches the countdown scale used in the command 11 handler, where
            // progress = 30 minus seconds left.
            binding.countdownProgress.setMax(PAIRING_TIMEOUT_SECONDS);

            setAnimating(true);

            // 进入配对中 Enter the process of pairing
            requestPairingProgress();
        } else {
            showDelayedMessage(200, getString(R.string.need_device_connected));
        }
    }

    /**
     * 手动进入配对 Pairing
     */
    private void startPairing() {
        if (isDeviceConnected()) {
            if (loadingDialog != null && !loadingDialog.isShowing()) loadingDialog.show();

            // 发起机械钥匙配对 Initiate mechanical key pairing.
            CommandPacket request = new CommandPacket();
            request.setType((byte) 16);
            request.setCommand((byte) 15);
            request.setData(new byte[]{2, 30});
            sendCommand(request);
        }
    }

    /**
     * 仅请求配对中的当前进度（进入配对页或轮询时使用） Requests the current pairing progress (used when entering the pairing page or polling).
     */
    private void requestPairingProgress() {
        // Sends command 11 without the loading dialog, because it repeats throughout pairing.
        if (isDeviceConnected()) {
            CommandPacket request = new CommandPacket();
            request.setType((byte) 16);
            request.setCommand((byte) 11);
            request.setData(new byte[]{0x01});
            sendCommand(request);
        }
    }

    /** 请求配对按键状态 Requests the pairing button status. */
    private void requestRemoteCount() {
        if (isDeviceConnected()) {
            prepareCommand();
            CommandPacket request = new CommandPacket();
            request.setType((byte) 16);
            request.setCommand((byte) 9);
            request.setData(new byte[]{0x00});
            sendCommand(request);
        }
    }

    /** 请求配对按键数量 Requests status of paired keys. */
    private void requestStatus() {
        // Sends no data bytes. The reply's r[2] carries the paired count.
        if (isDeviceConnected()) {
            CommandPacket request = new CommandPacket();
            request.setType((byte) 16);
            request.setCommand((byte) 18);
            sendCommand(request);
        }
    }


    /** 重置 UI 到初始状态 Resets the UI to its initial state. */
    private void resetUiState() {
        // Also clears the pairing flag, so every path through here re-enables the back key.
        pairing = false;

        binding.idleLayout.setVisibility(View.VISIBLE);
        binding.actionLayout.setVisibility(View.VISIBLE);

        binding.countdownProgress.setProgress(0);
        binding.countdownText.setText("");

        binding.pairingLayout.setVisibility(View.GONE);
        binding.countdownLayout.setVisibility(View.GONE);

        binding.resultTip.setVisibility(View.GONE);
        binding.keyImage.setVisibility(View.VISIBLE);

        setAnimating(false);
    }

    /** 重置 UI 并显示结果提示 Resets the UI and shows the result tip. */
    private void showIdleResultState() {
        // Same as resetUiState() except that the result tip is made visible.
        pairing = false;

        binding.idleLayout.setVisibility(View.VISIBLE);
        binding.actionLayout.setVisibility(View.VISIBLE);

        binding.countdownProgress.setProgress(0);
        binding.countdownText.setText("");

        binding.pairingLayout.setVisibility(View.GONE);
        binding.countdownLayout.setVisibility(View.GONE);

        binding.resultTip.setVisibility(View.VISIBLE);
        binding.keyImage.setVisibility(View.VISIBLE);

        setAnimating(false);
    }

    /**
     * Swaps the static key image with the animated image and hint. Starting or stopping the
     * drawable comes last, after the views are shown or hidden.
     */
    private void setAnimating(boolean animating) {
        if (animating) {
            binding.keyImage.setVisibility(View.GONE);
        } else {
            binding.keyImage.setVisibility(View.VISIBLE);
        }
        binding.pairingAnimationImage.setVisibility(animating ? View.VISIBLE : View.GONE);
        binding.pairingHintText.setVisibility(animating ? View.VISIBLE : View.GONE);

        // Refetches the drawable when onDestroy() has nulled it, so this call does not throw a
        // NullPointerException.
        if (animationDrawable == null) {
            animationDrawable = (AnimationDrawable) binding.pairingAnimationImage.getDrawable();
        }

        if (animating) {
            animationDrawable.start();
        } else {
            animationDrawable.stop();
        }
    }

    private void showPasswordDialog() {
        new PasswordDialog(context) {
            @Override
            public void onPasswordEntered(String password) {
                // Only six-character passwords are accepted. Anything else shows the length error
                // and sends nothing.
                if (TextUtils.isEmpty(password) || password.length() != 6) {
                    showErrorMessage(getResources().getString(R.string.pleaseCheckPw_len6));
                } else {
                    sendPassword(password);
                }
            }
        }.show();
    }

    private void sendPassword(String pw) {
        // Repeats the length check and also requires a connection, so a dialog that outlives the
        // link sends nothing.
        if (!TextUtils.isEmpty(pw) && pw.length() == 6 && isDeviceConnected()) {
            if (loadingDialog != null && !loadingDialog.isShowing()) loadingDialog.show();
            // Records whether the entered value is the all-zero six-digit password.
            connectionConfig.setDefaultPassword("000000".equals(pw));

            CommandPacket request = new CommandPacket();
            request.setType((byte) 16);
            request.setCommand((byte) 4);  // 获取种子
            // The six characters are passed as a hex string, with 6 / 2 = 3 requested bytes.
            request.setData(BoxKeyCodec.hexToBytes(pw, pw.length() / 2));
            sendCommand(request);
        }
    }

    /**
     * A static nested class with a weak reference, so queued messages do not keep a destroyed
     * activity in memory.
     */
    public static class RemotesManageHandler extends BaseDeviceHandler {

        private WeakReference<RemotesManageActivity> mActivity;

        public RemotesManageHandler(Activity activity, ConnectionConfig connectionConfig, DeviceCallback callback) {
            super(activity, connectionConfig, callback);
            mActivity = new WeakReference<>((RemotesManageActivity) activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The base handler processes each message first. The cases below add this page's UI
            // reaction.
            super.handleMessage(msg);
            RemotesManageActivity activity = mActivity.get();
            // Once the activity has been collected, messages are dropped.
            if (activity == null) return;
            switch (msg.what) {
                case KeyBoxLink.MSG_CONNECTION:
                    // Only a disconnect is handled here. It ends pairing mode and tells the user
                    // to connect.
                    if (msg.arg1 == KeyBoxLink.STATE_DISCONNECTED) {
                        activity.resetUiState();
                        activity.showMessage(activity.getString(R.string.need_device_connected));
                    }
                    break;
                case KeyBoxLink.MSG_RESPONSE:
                    // The request and reply travel as Serializable extras under these two keys,
                    // and each is cast back to its packet type.
                    CommandPacket request = (CommandPacket) msg.getData().getSerializable("_byteArray");
                    ResponsePacket response = (ResponsePacket) msg.getData().getSerializable("_byteTag");
                    activity.handleResponse(request, response);
                    break;
            }
        }
    }

    private void showClearKeysDialog() {
        if (isDeviceConnected()) {
            new DialogUtil.Builder(this.context)
                    .setMessage(getResources().getString(R.string.BoxClearKeys))
                    .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // messageDialog is cleared before the password dialog opens, so the
                            // command 4 error branches skip setMessage unless a dialog has been
                            // set and shown again by then.
                            messageDialog = null;
                            showPasswordDialog();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), null)
                    .create()
                    .show();
        } else {
            showMessage(getString(R.string.need_device_connected));
        }
    }

    private void requestClearKeys() {
        // Shows the loading dialog because clearing is a one-off action whose reply (command 12)
        // updates both counters.
        if (isDeviceConnected()) {
            if (loadingDialog != null && !loadingDialog.isShowing()) loadingDialog.show();
            CommandPacket request = new CommandPacket();
            request.setType((byte) 16);
            request.setCommand((byte) 12); // 清空已配对按键
            request.setData(new byte[]{0x01});
            sendCommand(request);
        }
    }

    /** 请求开启/查询机械钥匙配对状态  Requests to enable/query mechanical key pairing status.  */
    private void requestPairingStart() {
        // Unlike requestPairingProgress(), this shows the loading dialog and reports a missing
        // connection. It is used when a command 11 reply arrives while the pairing flag is false.
        if (isDeviceConnected()) {
            if (loadingDialog != null && !loadingDialog.isShowing()) loadingDialog.show();
            CommandPacket request = new CommandPacket();
            request.setType((byte) 16);
            request.setCommand((byte) 15);
            request.setData(new byte[]{0x01}); // 0x01：启动/轮询配对状态 0x01: Start/poll pairing status.
            sendCommand(request);
        } else {
            showDelayedMessage(200, getString(R.string.need_device_connected));
        }
    }
}
