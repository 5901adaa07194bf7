package com.torrorix.pkekey.page.login;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;
import com.torrorix.pkekey.databinding.ActivityLoginBinding;

import store.DeviceConfig;
import util.ToastUtil;

/**
 * Stand-in for the sign-in service, which is not rebuilt here: the name typed is stored as the
 * user id, with no account behind it, and the screen closes.
 */
public class LoginActivity extends BaseAppCompatActivity {
    public ActivityLoginBinding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.signInButton.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        String name = binding.userNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(this, R.string.user_name_empty);
            return;
        }
        DeviceConfig.getInstance(this, "keydiy_saveUser").setUserId(name);
        finish();
    }
}
