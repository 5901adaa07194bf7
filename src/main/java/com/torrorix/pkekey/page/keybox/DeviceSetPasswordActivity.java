/*
 * Shows a screen with only the set-password text, using the base screen's plain layout.
 */
package com.torrorix.pkekey.page.keybox;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;

/** Sets the box's password (a plain screen here). */
public class DeviceSetPasswordActivity extends BaseAppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs first so the base sets context and intent and builds the loading dialog.
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.set_password);
    }
}
