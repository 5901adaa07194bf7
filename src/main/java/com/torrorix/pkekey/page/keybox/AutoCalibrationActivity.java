/*
 * Drives a guided RSSI auto-calibration for a key box over a device link: the user passes a
 * prepare screen and three confirmation screens, then a calibration command is sent and a spinning
 * image is shown. Replies come in through CalibrationHandler, which passes each response packet to
 * handleResponse and then to handleCalibrationResponse. A calibration-finished reply carries a
 * measured RSSI; it is raised to a configured minimum, paired with a close value three higher,
 * uploaded to the server and written back to the device. The step field decides what the next
 * button does, while the calibrating flag blocks back navigation and status queries until a write
 * result, a failure or a disconnect clears it. A 15-second timeout task is posted when the
 * calibration command is sent and removed when a reply arrives, so a silent device counts as a
 * failure.
 */
package com.torrorix.pkekey.page.keybox;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.common.network.ApiException;
import com.torrorix.pkekey.common.network.ECarService;
import com.torrorix.pkekey.common.network.ESubscriber;
import com.torrorix.pkekey.common.network.RetrofitManager;
import com.torrorix.pkekey.common.network.RxHelper;
import com.torrorix.pkekey.common.network.bean.BaseResponse;
import com.torrorix.pkekey.common.network.bean.RssiMapResponse;
import com.torrorix.pkekey.databinding.ActivityAutoCalibrationBinding;
import com.torrorix.pkekey.page.keybox.bean.ParamsBean;

import config.ConnectionConfig;

import device.BaseDeviceHandler;
import device.DeviceCallback;

import dialog.WaitDialog;

import java.lang.ref.WeakReference;
import java.util.SortedMap;

import json.JsonParser;

import packet.CommandPacket;
import packet.ResponsePacket;

import util.ClickGuard;
import util.DensityUtil;
import util.LogUtil;
import util.SignUtil;
import util.ToastUtil2;

public class AutoCalibrationActivity extends BaseKeyBoxDeviceActivity implements View.OnClickListener {

  /**
   * View binding inflated in onCreate; every view access goes through it, so setStep and the
   * runnables must not run before onCreate.
   */
  public ActivityAutoCalibrationBinding binding;

  /**
   * Device message handler that holds the screen only through a weak reference, so queued messages
   * do not keep a finished activity alive; messages that arrive after the activity is collected
   * are dropped.
   */
  public static class CalibrationHandler extends BaseDeviceHandler {

    public WeakReference<AutoCalibrationActivity> activityRef;

    /**
     * The activity passed in must be an AutoCalibrationActivity, otherwise the cast throws
     * ClassCastException.
     */
    public CalibrationHandler(Activity activity, ConnectionConfig connectionConfig, DeviceCallback deviceCallback) {
      super(activity, connectionConfig, deviceCallback);

      AutoCalibrationActivity screen = (AutoCalibrationActivity) activity;
      activityRef = new WeakReference<>(screen);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      // The base handler processes every message first; the screen-specific handling below runs
      // after it.
      super.handleMessage(msg);

      AutoCalibrationActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }

      switch (msg.what) {
        case KeyBoxLink.MSG_CONNECTION: {
          int status = msg.arg1;

          // A dropped link ends any calibration in progress, so back navigation and status queries
          // work again; the notice is passed a 200 delay.
          if (status == KeyBoxLink.STATE_DISCONNECTED) {
            activity.calibrating = false;
            activity.showDelayedMessage(200,
              activity.getString(R.string.need_device_connected));
          }

          break;
        }

        case KeyBoxLink.MSG_RESPONSE: {
          Bundle data = msg.getData();

          // The link stores the sent command and its reply in the bundle under these keys; the
          // command is needed because handleResponse filters on its type.
          CommandPacket commandPacket =
            (CommandPacket) data.getSerializable("_byteArray");
          ResponsePacket responsePacket =
            (ResponsePacket) data.getSerializable("_byteTag");

          activity.handleResponse(commandPacket, responsePacket);

          break;
        }
        default: {
        }
      }
    }
  }

  public static final int MODE_OPEN  = 1;
  public static final int MODE_CLOSE = 2;
  public Vibrator vibrator = null;

  /**
   * Current wizard screen; only setStep changes it, and onClick reads it to decide where the next
   * button leads.
   */
  public CalibrationStep step = CalibrationStep.StepPrepare;

  public ObjectAnimator rotateAnimator;

  public RssiMapResponse rssiMap;
  public ParamsBean       params;

  /**
   * True from the device's calibration-started reply until a write result, failure or disconnect;
   * while it is true, back is ignored and onResume skips queryStatus.
   */
  public boolean calibrating;
  public WaitDialog waitDialog;

  /**
   * Posted for 15000 ms when the calibration command goes out and removed when a reply to it
   * arrives, so it runs only if the device stays silent.
   */
  public Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {
      binding.rotateImage.setVisibility(View.GONE);
      onCalibrationFailed();
    }
  };

  public Runnable finishTask = new Runnable() {
    @Override
    public void run() {
      finish();
    }
  };

  /**
   * Only replies to commands of type 0x10 are handled; each one dismisses the loading dialog and
   * calls onResponseReceived before the payload is parsed, so the dialog closes even for payloads
   * that handleCalibrationResponse ignores.
   */
  public final void handleResponse(CommandPacket command, ResponsePacket response) {
    int cmd = command.getType();
    if (cmd == 0x10) {
      if (loadingDialog != null && loadingDialog.isShowing()) {
        loadingDialog.cancel();
      }

      onResponseReceived();
      handleCalibrationResponse(command, response);
    }
  }

  /**
   * Close threshold is the open threshold plus 3; for a measured RSSI of 60 the device gets 60 to
   * open and 63 to close.
   */
  public final int calcTargetRssi(int rssi) {
    return rssi + 3;
  }

  /**
   * Shared end point of the failure paths: clears calibrating, stops the spinner and returns to
   * the prepare screen, whose layout restores the step image and bottom bar that calibration hid.
   */
  public final void onCalibrationFailed() {
    calibrating = false;

    stopRotateAnimation();
    setStep(CalibrationStep.StepPrepare);

    showErrorMessage(getResources().getString(R.string.Rssi_Calibration_Fail));
  }

  /**
   * A positive value from get_$1 acts as a floor: with 50 configured and 45 measured, 50 is used
   * and the device gets 50 and 53; with 0 or less no floor applies. rssiMap must already be
   * loaded.
   */
  public final void startCalibrationWithRssi(int rssi) {
    if (rssiMap.getGear().get_$1() > 0 && rssi < rssiMap.getGear().get_$1()) {
      rssi = rssiMap.getGear().get_$1();

      LogUtil.info("自动校准值小于最低配置RSSI,自动回归到" + rssi);
    }

    int openRssiValue = rssi;
    int closeRssiValue = calcTargetRssi(rssi);

    sendRssiValues(openRssiValue, closeRssiValue);
  }

  /**
   * Runs when the device confirms calibration has started; from here on back is blocked.
   */
  public final void startCalibrationStep() {
    setStep(CalibrationStep.StepCalibration);
    calibrating = true;
  }

  /**
   * The dialog is built once and reused; confirming it sends the calibration command, and show is
   * skipped if it is already visible.
   */
  public final void showWaitDialog() {
    if (waitDialog == null) {
      waitDialog = new WaitDialog(AutoCalibrationActivity.this) {
        @Override
        public void onConfirm() {
          startCalibrationCommand();
        }
      };
    }

    if (!waitDialog.isShowing()) {
      waitDialog.show();
    }
  }

  /**
   * Any earlier animator is stopped first so only one runs; each turn takes 3000 ms, repeats
   * without end and moves at constant speed until stopRotateAnimation.
   */
  public final void startRotateAnimation() {
    stopRotateAnimation();

    rotateAnimator = ObjectAnimator.ofFloat(binding.rotateImage, "rotation", 0, 360);
    rotateAnimator.setDuration(3000);
    rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    rotateAnimator.setInterpolator(new LinearInterpolator());
    rotateAnimator.start();
  }

  /**
   * RSSI校准指令
   */
  public final void startCalibrationCommand() {
    // Without a connected device nothing is sent and no timeout is scheduled.
    if (isDeviceConnected()) {
      if (loadingDialog != null && !loadingDialog.isShowing()) {
        loadingDialog.show();
      }
      // The timeout is posted on the device handler, so onDestroy clearing that handler also drops
      // it.
      deviceHandler.postDelayed(timeoutTask, 15000);

      CommandPacket commandPacket = new CommandPacket();
      commandPacket.setType((byte) 0x10);
      commandPacket.setCommand((byte) 0x21);

      sendCommand(commandPacket);
    }
  }

  /**
   * Cancel leaves the image at its current angle; nothing happens if no animator was started or it
   * has already stopped.
   */
  public final void stopRotateAnimation() {
    if (rotateAnimator != null && rotateAnimator.isRunning()) {
      rotateAnimator.cancel();
    }
  }

  /**
   * 设置对应步骤的布局
   */
  public final void setStep(CalibrationStep step) {
    // Two, Three and Calibration change only what differs from the previous screen, so they depend
    // on being reached in order from Prepare and One.
    this.step = step;

    switch (step) {
      case StepPrepare: {
        binding.stepLayout.setVisibility(View.VISIBLE);
        binding.completeLayout.setVisibility(View.GONE);

        binding.titleText.setVisibility(View.VISIBLE);
        binding.remarkText.setVisibility(View.VISIBLE);

        binding.confirmText.setVisibility(View.VISIBLE);

        binding.titleText.setText(getString(R.string.AutoPrepare_Notice));
        binding.titleText.setBackgroundResource(R.drawable.bg_auto_rssi_title_prepare);

        binding.remarkText.setText(getString(R.string.AutoPrepare_Remark));

        binding.confirmLayout.setVisibility(View.GONE);
        binding.warningLayout.setVisibility(View.GONE);

        // Prepare resets the image to wrap-content width with a 40 dp top margin and shows it
        // again, undoing StepOne's full-width params and StepCalibration's hiding.
        ImageView view = binding.stepImage;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = DensityUtil.dp2px(context, 40);
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
        view.setImageResource(R.mipmap.img_auto_rssi_prepare);

        binding.nextButton.setEnabled(true);
        binding.nextButton.setText(getString(R.string.AutoPrepare_Button));

        binding.bottomBar.setVisibility(View.VISIBLE);

        binding.rotateImage.setVisibility(View.GONE);

        break;
      }

      case StepOne: {
        binding.titleText.setVisibility(View.VISIBLE);
        binding.remarkText.setVisibility(View.VISIBLE);

        binding.titleText.setText(getString(R.string.AutoOne_Notice));
        binding.titleText.setBackgroundResource(R.drawable.bg_auto_rssi_title_step_one);

        binding.remarkText.setText(getString(R.string.AutoOne_Remark));

        binding.confirmLayout.setVisibility(View.VISIBLE);
        binding.warningLayout.setVisibility(View.GONE);

        // The full-width params set here stay in effect for StepTwo and StepThree, which only swap
        // the image.
        ImageView view = binding.stepImage;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = DensityUtil.dp2px(context, 24);
        view.setLayoutParams(params);

        view.setImageResource(R.mipmap.img_auto_rssi_one);

        binding.confirmText.setText(getString(R.string.AutoOne_Confirm));

        // Unchecking the box and disabling next forces a fresh confirmation on this screen.
        binding.confirmCheckBox.setChecked(false);

        binding.nextButton.setEnabled(false);
        binding.nextButton.setText(getString(R.string.AutoOne_Next));

        break;
      }

      case StepTwo: {
        binding.titleText.setVisibility(View.VISIBLE);
        binding.remarkText.setVisibility(View.VISIBLE);

        binding.titleText.setText(getString(R.string.AutoTwo_Notice));
        binding.titleText.setBackgroundResource(R.drawable.bg_auto_rssi_title_step_two);

        binding.remarkText.setText(getString(R.string.AutoTwo_Remark));

        binding.confirmLayout.setVisibility(View.VISIBLE);
        binding.warningLayout.setVisibility(View.GONE);

        binding.stepImage.setImageResource(R.mipmap.img_auto_rssi_two);

        binding.confirmText.setText(getString(R.string.AutoTwo_Confirm));

        // The box had to be checked to reach this screen, so unchecking it fires the listener,
        // which disables next again.
        binding.confirmCheckBox.setChecked(false);

        binding.nextButton.setText(getString(R.string.AutoOne_Next));

        break;
      }

      case StepThree: {
        binding.titleText.setVisibility(View.VISIBLE);
        binding.remarkText.setVisibility(View.VISIBLE);

        binding.titleText.setText(getString(R.string.AutoThree_Notice));
        binding.titleText.setBackgroundResource(R.drawable.bg_auto_rssi_title_step_three);

        binding.remarkText.setText(getString(R.string.AutoThree_Remark));

        binding.confirmLayout.setVisibility(View.VISIBLE);
        binding.warningLayout.setVisibility(View.VISIBLE);

        binding.warningText.setText(getString(R.string.AutoThree_Warning));

        binding.stepImage.setImageResource(R.mipmap.img_auto_rssi_three);

        binding.confirmText.setText(getString(R.string.AutoThree_Confirm));
        binding.confirmCheckBox.setChecked(false); // 三个步骤都需要重新确认

        binding.nextButton.setText(getString(R.string.AutoThree_Next));

        break;
      }

      case StepCalibration: {
        binding.titleText.setVisibility(View.VISIBLE);
        binding.remarkText.setVisibility(View.VISIBLE);

        binding.titleText.setText(getString(R.string.AutoFour_Notice));
        binding.titleText.setBackgroundResource(R.drawable.bg_auto_rssi_title_step_four);

        binding.remarkText.setText(getString(R.string.AutoFour_Remark));

        binding.warningLayout.setVisibility(View.VISIBLE);

        binding.warningText.setText(getString(R.string.AutoFour_Warning));

        // The step image and bottom bar give way to the spinning image; with the bar hidden, next
        // cannot be pressed during calibration.
        binding.stepImage.setVisibility(View.GONE);

        binding.rotateImage.setVisibility(View.VISIBLE);

        binding.bottomBar.setVisibility(View.GONE);

        startRotateAnimation();

        break;
      }

      case StepComplete: {
        // Stops the spinner and replaces the whole step layout with the completion layout; the
        // completion text is rendered from HTML and tapping it goes back.
        stopRotateAnimation();

        binding.stepLayout.setVisibility(View.GONE);
        binding.completeLayout.setVisibility(View.VISIBLE);

        binding.completeText.setText(Html.fromHtml(getString(R.string.AutoSuccess_Notice)));

        binding.bottomBar.setVisibility(View.GONE);

        break;
      }
    }
  }

  public final void loadRssiMap() {
    // The RSSI map comes as JSON from the connection config and is parsed here;
    // startCalibrationWithRssi reads its gear values.
    String json = connectionConfig.getRssiMapJson();

    JsonParser jsonParser = new JsonParser();

    rssiMap = jsonParser.fromJson(json, RssiMapResponse.class);
  }

  /**
   * Status query sends command 0x09 with two zero bytes; sendParamsData uses the same command, and
   * the two differ in the first payload byte, 0 here and 1 there.
   */
  public void queryStatus() {
    prepareCommand();

    if (isDeviceConnected()) {
      CommandPacket commandPacket = new CommandPacket();
      commandPacket.setType((byte) 0x10);
      commandPacket.setCommand((byte) 0x09);
      commandPacket.setData(new byte[] {0x0, 0x0});

      sendCommand(commandPacket);
    }
  }

  public enum CalibrationStep {
    StepPrepare,
    StepOne,
    StepTwo,
    StepThree,
    StepCalibration,
    StepComplete;

    /**
     * Builds a new array on each call, in the same order as the declarations.
     */
    public static CalibrationStep[] allSteps() {
      return new CalibrationStep[]{
        StepPrepare,
        StepOne,
        StepTwo,
        StepThree,
        StepCalibration,
        StepComplete
      };
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    binding = ActivityAutoCalibrationBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());

    initWindow();

    initViews();
  }

  @Override
  public void initViews() {
    super.initViews();

    initLoadingDialog();

    // The handler is created after initLoadingDialog so it receives the dialog; this activity also
    // serves as its callback.
    deviceHandler = new CalibrationHandler(this, connectionConfig, AutoCalibrationActivity.this);
    deviceHandler.setLoadingDialog(loadingDialog);

    deviceHandler.setDeviceService(deviceService);

    binding.nextButton.setOnClickListener(this);
    binding.homeButton.setOnClickListener(this);
    binding.backButton.setOnClickListener(this);
    binding.completeText.setOnClickListener(this);

    // Next is enabled only while the confirmation box is checked; setStep unchecks it on each
    // confirmation screen.
    binding.confirmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        binding.nextButton.setEnabled(isChecked);
      }
    });

    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    // The first layout is applied before the RSSI map is loaded; the map is needed only once the
    // device reports a result.
    setStep(CalibrationStep.StepPrepare);

    loadRssiMap();
  }

  @Override
  public void onResume() {
    super.onResume();

    resumeDevice();

    // Returning to the screen during calibration sends no status command.
    if (!calibrating) {
      queryStatus();
    }
  }

  /**
   * Payload is 1 followed by 1 to open or 0 to close; sendModeReset uses the same command with a
   * single 0 byte and shows no loading dialog.
   */
  public final void sendModeEnable(boolean open) {
    if (isDeviceConnected()) {
      if (loadingDialog != null && !loadingDialog.isShowing()) {
        loadingDialog.show();
      }

      CommandPacket commandPacket = new CommandPacket();
      commandPacket.setType((byte) 0x10);
      commandPacket.setCommand((byte) 0x32);

      byte[] data = new byte[] {1, (byte) (open ? 1 : 0)};
      commandPacket.setData(data);

      sendCommand(commandPacket);
    }
  }

  public final void sendModeReset() {
    if (isDeviceConnected()) {
      CommandPacket commandPacket = new CommandPacket();
      commandPacket.setType((byte) 0x10);
      commandPacket.setCommand((byte) 0x32);

      byte[] data = new byte[] {0};
      commandPacket.setData(data);

      sendCommand(commandPacket);
    }
  }

  public final void sendResetCommand() {
    if (isDeviceConnected()) {
      // prepareCommand runs here only when connected, whereas queryStatus calls it before checking
      // the connection.
      prepareCommand();

      CommandPacket commandPacket = new CommandPacket();
      commandPacket.setType((byte) 0x10);
      commandPacket.setCommand((byte) 0x36);

      sendCommand(commandPacket);
    }
  }

  public final void sendCancelCommand() {
    if (isDeviceConnected()) {
      CommandPacket commandPacket = new CommandPacket();
      commandPacket.setType((byte) 0x10);
      commandPacket.setCommand((byte) 0x2F);

      sendCommand(commandPacket);
    }
  }

  /**
   * Six bytes in order: window-raise time, auto-raise flag, double-unlock flag, double-trunk flag,
   * the gear flag from the argument and the window-up mode. The time string is parsed as hex into
   * a signed byte, so "1E" gives 30, while anything above 7F or not hex throws
   * NumberFormatException.
   */
  public final void sendParams(boolean isAutoGear1) {
    if (params != null) {
      byte[] data = new byte[] {
        Byte.parseByte(params.getAutoRaiseWindowTime(), 16),
        params.isAutoRaiseWindow() ? (byte) 0x01 : (byte) 0x00,
        params.isDoubleUnlock() ? (byte) 0x01 : (byte) 0x00,
        params.getIsDoubleTrunk() ? (byte) 0x01 : (byte) 0x00,
        isAutoGear1 ? (byte) 0x01 : (byte) 0x00,
        params.getWindowUpMode(),
      };

      sendParamsData(data);
    } else {
      showErrorMessage(getString(R.string.error));
    }
  }

  public void sendParamsData(byte[] data) {
    if (isDeviceConnected()) {
      if (loadingDialog != null && !loadingDialog.isShowing()) {
        loadingDialog.show();
      }

      CommandPacket commandPacket = new CommandPacket();
      commandPacket.setType((byte) 0x10);
      commandPacket.setCommand((byte) 0x09);

      // 首字节为 1，其后为参数数据
      byte[] payload = new byte[data.length + 1];
      payload[0] = 1;
      // With six parameter bytes the payload is seven long, and the data starts at index 1.
      System.arraycopy(data, 0, payload, 1, data.length);
      commandPacket.setData(payload);

      sendCommand(commandPacket);
    } else {
      onDeviceNotConnected();
    }
  }

  public final void sendStopCommand(boolean isAutoGear1) {
    if (isDeviceConnected()) {
      CommandPacket commandPacket = new CommandPacket();
      commandPacket.setType((byte) 0x10);
      commandPacket.setCommand((byte) 0x25);

      byte[] data = new byte[] {};
      commandPacket.setData(data);

      sendCommand(commandPacket);
    } else {
      ToastUtil2.show(getString(R.string.need_device_connected));
    }
  }

  /**
   * The values are uploaded to the server as type 1 before the device write and independent of its
   * result; each int is cast to a byte that keeps the low eight bits, so an RSSI of 200 goes out
   * as 0xC8.
   */
  public final void sendRssiValues(int openRssiValue, int closeRssiValue) {
    if (isDeviceConnected()) {
      uploadRssiConfig(openRssiValue, closeRssiValue, 1, 2);

      if (loadingDialog != null && !loadingDialog.isShowing()) {
        loadingDialog.show();
      }

      CommandPacket commandPacket = new CommandPacket();
      commandPacket.setType((byte) 0x10);
      commandPacket.setCommand((byte) 0x2B);

      byte[] data = new byte[] {(byte) openRssiValue, (byte) closeRssiValue};
      commandPacket.setData(data);

      sendCommand(commandPacket);
    } else {
      showErrorMessage(getString(R.string.need_device_connected));
    }
  }

  /**
   * data[0] tells which command the reply belongs to and data[1] holds its status; slot moves
   * forward as each byte is read. Missing or empty data is ignored, which leaves any pending
   * timeout in place.
   */
  public final void handleCalibrationResponse(CommandPacket command, ResponsePacket response) {
    int slot = 0;
    byte[] data = response.getData();

    if (data == null || data.length == 0) {
      return;
    }

    switch (data[slot++]) {
      case (byte) 0x21: {
        // Any reply to the calibration command cancels the timeout, even one too short to carry a
        // status.
        deviceHandler.removeCallbacks(timeoutTask);

        if (data.length < 2) {
          break;
        }

        switch (data[slot++]) {
          // 开始校准
          case 0x01: {
            startCalibrationStep();
            break;
          }

          // 校准完成
          case 0x02: {
            if (data.length < 3) {
              onCalibrationFailed();
              return;
            }

            // The measured value is read unsigned, so byte 0xC8 becomes 200 instead of -56.
            int rssi = data[slot] & 0xFF;

            startCalibrationWithRssi(rssi);

            break;
          }

          // 校准中断
          case 0x03: {
            onCalibrationFailed();
            break;
          }

          // In this branch the permission replies leave calibrating as it is, unlike the matching
          // cases of the write reply below.
          case (byte) 0xFA: {
            showNoPermission();
            break;
          }
          case 15: {
            showUnauthorizedOperation();
            break;
          }
          default: {
            showErrorMessage(getResources().getString(R.string.BoxOps_Error)
              + "(" + String.format("", data[slot - 1]) + ")");
            break;
          }
        }

        break;
      }

      // Reply to the RSSI write that sendRssiValues sends.
      case (byte) 0x2B: {
        if (data.length < 2) {
          break;
        }

        switch (data[slot++]) {
          // 写入成功
          case 0x00: {
            // A successful write vibrates for 200 ms; the complete screen is shown only while
            // calibration is still marked active, so a repeated success reply does not redraw it.
            vibrator.vibrate(200);

            if (calibrating) {
              calibrating = false;
              setStep(CalibrationStep.StepComplete);
            }

            break;
          }

          case (byte) 0xFA: {
            calibrating = false;
            showNoPermission();
            break;
          }
          case 15: {
            calibrating = false;
            showUnauthorizedOperation();
            break;
          }

          default: {
            calibrating = false;
            onCalibrationFailed();
            break;
          }
        }

        break;
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Taps inside the ClickGuard window are dropped, so a double tap cannot skip a step.
    if (ClickGuard.isFastClick()) {
      return;
    }

    final int id = v.getId();

    if (id == binding.nextButton.getId()) {
      if (step == CalibrationStep.StepPrepare) {
        setStep(CalibrationStep.StepOne);
      } else if (step == CalibrationStep.StepOne) {
        setStep(CalibrationStep.StepTwo);
      } else if (step == CalibrationStep.StepTwo) {
        setStep(CalibrationStep.StepThree);
      } else if (step == CalibrationStep.StepThree) {
        // From the third screen, next sends the calibration command; the screen advances only when
        // the device replies that calibration has started.
        startCalibrationCommand();
      }

    } else if (id == binding.backButton.getId()) {
      onBackPressed();

    } else if (id == binding.homeButton.getId()) {
      if (application != null) {
        application.backToHome();
      }

    } else if (id == binding.completeText.getId()) {
      onBackPressed();
    }
  }

  @Override
  public void onPause() {
    // The stop command is sent before the base onPause and releaseDevice, while the link is still
    // held.
    sendStopCommand(false);

    super.onPause();

    releaseDevice();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (deviceHandler != null) {
      // Clearing all callbacks and messages drops a pending timeout, so onCalibrationFailed cannot
      // run on a destroyed screen.
      deviceHandler.removeCallbacksAndMessages(null);
    }

    stopRotateAnimation();

    releaseDevice();
  }

  @Override
  public void onBackPressed() {
    // Back is ignored during calibration; backButton and completeText both route through here, so
    // they are blocked too.
    if (calibrating) {
      return;
    }
    super.onBackPressed();
  }

  public final void uploadRssiConfig(final int openValue,
                                     final int closeValue,
                                     final int type,
                                     int jumpLockStatus) {

    // A sorted map keeps the keys in order for signing, and the signature is computed over every
    // field before sign itself is added.
    SortedMap<String, String> params = createParams();
    params.put("DeviceID", connectionConfig.getDeviceId());
    params.put("DeviceVersion", connectionConfig.getDeviceVersion());
    params.put("Type", "" + type);
    params.put("OpenRssi", "" + openValue);
    params.put("CloseRssi", "" + closeValue);
    params.put("JumpLockStatus", "" + jumpLockStatus);

    String sign = SignUtil.sign(params, "");
    params.put("sign", "" + sign);

    RetrofitManager.getInstance().create(ECarService.class)
      .uploadRssiConfig(params)
      .compose(RxHelper.observableIO2Main(context))
      .subscribe(new ESubscriber<BaseResponse>(context) {

        @Override
        public void onFailed(String msg) {
          // Messages appear only for type 2; sendRssiValues uploads with type 1, so that upload
          // reports nothing on success or failure.
          if (type == 2) {
            showErrorMessage(msg);
          }
        }

        @Override
        public void onSuccess(BaseResponse baseResponse) {
          if (type == 2) {
            showSuccessMessage(getString(R.string.success));
          }
        }

        // API exceptions are ignored for every type.
        @Override
        public void onFailed(ApiException apiException) {
        }
      });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

  }

}
