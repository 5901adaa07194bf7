/*
 * Shows, in the layout's WebView, the page whose address arrives in the launch intent's extra
 * "url".
 */
package com.torrorix.pkekey.page.common;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.base.BaseAppCompatActivity;
import com.torrorix.pkekey.databinding.ActivityKdBrowsersBinding;

/** Shows the web page of the extra "url". */
public class KdBrowsersActivity extends BaseAppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityKdBrowsersBinding binding = ActivityKdBrowsersBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // No extra means loadUrl gets null; the page is loaded once, when the screen is created.
        binding.webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
