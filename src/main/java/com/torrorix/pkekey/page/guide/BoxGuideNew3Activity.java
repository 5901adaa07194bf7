/*
 * Last page of the guide, built on the key-box device base class. The next button may turn the
 * guide off in deviceConfig, then passes DeviceManageOrScanActivity to openActivity and finishes
 * this page. The back button just finishes.
 */
package com.torrorix.pkekey.page.guide;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.databinding.ActivityBoxGuideNew3Binding;
import com.torrorix.pkekey.page.keybox.DeviceManageOrScanActivity;

public class BoxGuideNew3Activity extends BaseKeyBoxDeviceActivity {
    public ActivityBoxGuideNew3Binding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBoxGuideNew3Binding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initWindow();
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        binding.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a checked box writes false. An unchecked box leaves whatever deviceConfig
                // already holds, so nothing on this page switches the guide back on.
                if(binding.checkBox.isChecked()){
                    deviceConfig.setShowGuide(false);
                }
                openActivity(DeviceManageOrScanActivity.class);
                finish();
            }
        });
    }
}
