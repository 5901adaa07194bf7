/*
 * Shows the help centre by handing the help_center string to the base activity's plain-screen
 * display; no other state or behaviour lives here.
 */
package com.torrorix.pkekey.page.helpcenter;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;

/** The help centre (a plain screen here). */
public class HelpCenterV3Activity extends BaseAppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate must run first so the base activity is set up before its plain screen is
        // shown.
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.help_center);
    }
}
