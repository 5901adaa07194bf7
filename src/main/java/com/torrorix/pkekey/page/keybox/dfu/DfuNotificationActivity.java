package com.torrorix.pkekey.page.keybox.dfu;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;

/** Opened from the firmware update's notification (a plain screen here). */
public class DfuNotificationActivity extends BaseAppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.firmware_update);
    }
}
