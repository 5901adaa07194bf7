package com.torrorix.pkekey.page.keybox;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.page.guide.BoxGuideNewActivity;

/**
 * The launcher, the device screen: it opens the box guide while the show-guide flag is set, and
 * connects to the stored box whenever it is shown.
 */
public class DeviceManageOrScanActivity extends BaseKeyBoxDeviceActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.device_screen);
        if (deviceConfig.isShowGuide()) {
            openActivity(BoxGuideNewActivity.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        connectDevice();
    }
}
