/*
 * Updates the box's firmware: a document picker returns a zip, onActivityResult hands its Uri to
 * startUpdate, and startUpdate passes it with the stored address to Nordic's DfuServiceInitiator,
 * which runs DfuService. The library reports progress, completion, abort and errors through
 * progressListener, which writes them into the progress bar and status text. The listener is
 * registered in onCreate and unregistered in onDestroy, so it spans the screen's whole life.
 */
package com.torrorix.pkekey.page.keybox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;
import com.torrorix.pkekey.databinding.ActivityOtaFirmwareBinding;
import com.torrorix.pkekey.page.keybox.dfu.DfuService;

import config.ConnectionConfig;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import util.ToastUtil;

/**
 * The box's firmware update: the user picks the firmware file, Nordic's DFU library sends it to the
 * stored box through DfuService, and the screen shows the progress and the result it reports.
 */
public class DevicesOtaV2FireWareActivity extends BaseAppCompatActivity {
    /**
     * Ties the picker's result to this screen in onActivityResult.
     */
    public static final int REQUEST_FIRMWARE = 1;

    public ActivityOtaFirmwareBinding binding;

    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // percent runs from 0 to 100 and feeds both the bar and the status string's
            // placeholder, e.g. 40 sets the bar to 40 and shows 40 in the text.
            binding.progressBar.setProgress(percent);
            binding.statusText.setText(getString(R.string.dfu_progress, percent));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            binding.statusText.setText(R.string.dfu_completed);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            binding.statusText.setText(R.string.dfu_aborted);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // Only the library's message text is shown; the numeric error and errorType are not
            // used.
            binding.statusText.setText(getString(R.string.dfu_error, message));
        }
    };

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DevicesOtaV2FireWareActivity.class));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityOtaFirmwareBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.selectFileButton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), REQUEST_FIRMWARE));
        // Kept while the picker covers the screen, so that nothing the library reports is missed.
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no later report reaches the views of a finished
        // screen.
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a result without a Uri leaves the screen
        // unchanged.
        if (requestCode == REQUEST_FIRMWARE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            startUpdate(data.getData());
        }
    }

    /** Starts DfuService for the stored box with the firmware file. */
    public void startUpdate(Uri firmware) {
        // A new ConnectionConfig reads the same store the device screen writes; only a stored
        // address is checked here, not a live link.
        String mac = new ConnectionConfig(this).getMacAddress();
        if (TextUtils.isEmpty(mac)) {
            ToastUtil.show(this, R.string.need_device_connected);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 notifications need a channel, so the library's channel is made before
            // its service posts its progress notification.
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        new DfuServiceInitiator(mac).setZip(firmware).start(this, DfuService.class);
        // Reset after starting so a bar left from an earlier run is cleared before the first
        // progress report.
        binding.progressBar.setProgress(0);
        binding.statusText.setText(R.string.dfu_starting);
    }
}
