/*
 * First guide page: it shows the UserGuideOneMsg string parsed as HTML and leads on to
 * BoxGuideNew2Activity. It finishes itself on the way, so the guide pages do not pile up on the
 * back stack, and the back button only finishes.
 */
package com.torrorix.pkekey.page.guide;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;
import com.torrorix.pkekey.databinding.ActivityBoxGuideNewBinding;

public class BoxGuideNewActivity extends BaseAppCompatActivity {
    public ActivityBoxGuideNewBinding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBoxGuideNewBinding.inflate(getLayoutInflater());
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

        // The two-argument fromHtml with a flags value exists only from API 24 (N).
        // FROM_HTML_OPTION_USE_CSS_COLORS makes color names in the markup resolve as CSS colors.
        // Older devices fall back to the one-argument form, which is deprecated on newer APIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.messageText.setText(Html.fromHtml(getString(R.string.UserGuideOneMsg), Html.FROM_HTML_OPTION_USE_CSS_COLORS));
        } else {
            binding.messageText.setText(Html.fromHtml(getString(R.string.UserGuideOneMsg)));
        }

        binding.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(BoxGuideNew2Activity.class);
                finish();
            }
        });
    }
}
