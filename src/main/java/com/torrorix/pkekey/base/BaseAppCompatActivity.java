package com.torrorix.pkekey.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.databinding.ActivityPlainBinding;

import java.util.SortedMap;
import java.util.TreeMap;

import dialog.DialogUtil;
import util.SignUtil;

/**
 * Base of every screen: the launch intent, the loading dialog, starting screens, the confirm
 * dialog and the server request parameters. Subclasses inflate their binding after onCreate and
 * call initViews (or initData) themselves.
 */
public class BaseAppCompatActivity extends Activity {
    protected Activity context;
    protected Intent intent;
    protected Dialog loadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        intent = getIntent();
        initLoadingDialog();
    }

    /** Hook for the screen's views; the screen calls it once its binding is set. */
    public void initViews() {
    }

    /** Hook for the screen's data; the screen calls it once its binding is set. */
    public void initData() {
    }

    public void initLoadingDialog() {
        if (loadingDialog == null) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.EMPTY_LOADING));
            loadingDialog = dialog;
        }
    }

    /** A light status bar above the screen's own title bar. */
    public void initWindow() {
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    /** The content of a screen that shows only its name. */
    public void showPlainScreen(int textRes) {
        ActivityPlainBinding binding = ActivityPlainBinding.inflate(getLayoutInflater());
        binding.plainText.setText(textRes);
        setContentView(binding.getRoot());
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void showConfirmDialog(String title, String message, View.OnClickListener ok, View.OnClickListener cancel) {
        new DialogUtil.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), ok)
                .setNegativeButton(getString(R.string.cancel), cancel)
                .create()
                .show();
    }

    /** The parameters every server call carries, kept sorted for the sign. */
    public SortedMap<String, String> createParams() {
        SortedMap<String, String> params = new TreeMap<>();
        params.put("Timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return params;
    }

    /** Signs the parameters, as the server checks them. */
    public SortedMap<String, String> buildRequest(SortedMap<String, String> params) {
        params.put("sign", SignUtil.sign(params, ""));
        return params;
    }
}
