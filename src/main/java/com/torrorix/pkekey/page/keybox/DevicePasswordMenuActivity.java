/*
 * Menu screen for box device management with two entries: the connected device list, which opens
 * directly, and password setting, which first checks login through ClickGuard.isLoggedIn and
 * otherwise sends the user to LoginActivity. The DeviceConfig used for that check is obtained at
 * the end of initViews, before any tap can reach the handlers.
 */
package com.torrorix.pkekey.page.keybox;

import store.DeviceConfig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;
import com.torrorix.pkekey.databinding.ActivityKdboxRemoteSettingBinding;
import com.torrorix.pkekey.page.login.LoginActivity;

import util.ClickGuard;

public class DevicePasswordMenuActivity extends BaseAppCompatActivity {
    public ActivityKdboxRemoteSettingBinding binding;
    public DeviceConfig passwordHelper;

    /**
     * Launcher helper that adds no extras to the intent.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, DevicePasswordMenuActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityKdboxRemoteSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        binding.titleLayout.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        binding.titleLayout.titleText.setText(getResources().getString(R.string.box_device_manage));
        binding.connectedListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DevicePasswordMenuActivity.this, DeviceConnectedListActivity.class);
                startActivity(intent);
            }
        });
        binding.setPasswordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSetPassword();
            }
        });
        passwordHelper = DeviceConfig.getInstance(getApplicationContext(), "");
    }

    /**
     * Opens LoginActivity only when the login check fails; a logged-in user stays on this screen.
     */
    public final void redirectToLogin() {
        boolean isLogin = ClickGuard.isLoggedIn(passwordHelper);
        if (!isLogin) {
            openActivity(LoginActivity.class);
        }
    }

    /**
     * When logged in, it retargets the intent field to DeviceSetPasswordActivity with setClass, so
     * any extras that intent holds go along; if the field is null nothing opens. Otherwise it
     * defers to redirectToLogin, which repeats the check.
     */
    public final void openSetPassword() {
        boolean isLogin = ClickGuard.isLoggedIn(passwordHelper);
        if (isLogin) {
            Intent intent = this.intent;
            if (intent != null) {
                intent.setClass(DevicePasswordMenuActivity.this, DeviceSetPasswordActivity.class);
                startActivity(intent);
            }
        } else {
            redirectToLogin();
        }
    }

}
