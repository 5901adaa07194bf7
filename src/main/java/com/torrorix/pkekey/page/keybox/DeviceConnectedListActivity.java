package com.torrorix.pkekey.page.keybox;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;

/** The list of phones connected to the box (a plain screen here). */
public class DeviceConnectedListActivity extends BaseAppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.connected_phones);
    }
}
