/*
 * Second page of a three-step guide: the back button only closes the page, and the next button
 * passes BoxGuideNew3Activity to openActivity and then finishes this one. The binding is inflated
 * and set as content before initViews runs, because initViews reads its buttons.
 */
package com.torrorix.pkekey.page.guide;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.base.BaseAppCompatActivity;
import com.torrorix.pkekey.databinding.ActivityBoxGuideNew2Binding;

public class BoxGuideNew2Activity extends BaseAppCompatActivity {
    public ActivityBoxGuideNew2Binding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBoxGuideNew2Binding.inflate(getLayoutInflater());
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
                openActivity(BoxGuideNew3Activity.class);
                // Finishing after the hand-off takes this page off the back stack, so going back
                // from the third page does not return here.
                finish();
            }
        });
    }
}
