/*
 * Lets the user pick one KeyValueBean. The caller starts it with startForResult, passing the
 * wrapped choices, the current pick and a title. Rows show each choice's key, and the current pick
 * is found by its value. A tap returns the tapped bean and closes the screen; leaving without a
 * tap returns no result.
 */
package com.torrorix.pkekey.page.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.base.BaseAppCompatActivity;
import com.torrorix.pkekey.common.bean.KeyValueBean;
import com.torrorix.pkekey.common.bean.KeyValueListWrapper;
import com.torrorix.pkekey.databinding.ActivityKeyValueChooseBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the choices under the title with the current one marked; the tapped one is returned as
 * RESULT_OK under EXTRA_RESULT.
 */
public class KeyValueChooseActivity extends BaseAppCompatActivity {
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_CHOICES = "choices";
    public static final String EXTRA_SELECTED = "selected";
    public static final String EXTRA_TITLE = "title";

    /**
     * The choices and selection travel as Serializable extras, so the caller's request code comes
     * back in onActivityResult.
     */
    public static void startForResult(Activity activity, KeyValueListWrapper choices, KeyValueBean selected, String title, int requestCode) {
        Intent intent = new Intent(activity, KeyValueChooseActivity.class);
        intent.putExtra(EXTRA_CHOICES, choices);
        intent.putExtra(EXTRA_SELECTED, selected);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityKeyValueChooseBinding binding = ActivityKeyValueChooseBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.titleText.setText(getIntent().getStringExtra(EXTRA_TITLE));
        List<KeyValueBean> choices = ((KeyValueListWrapper) getIntent().getSerializableExtra(EXTRA_CHOICES)).getList();
        // May be null, and then no row starts checked.
        KeyValueBean selected = (KeyValueBean) getIntent().getSerializableExtra(EXTRA_SELECTED);
        List<String> keys = new ArrayList<>();
        for (KeyValueBean choice : choices) {
            keys.add(choice.getKey());
        }
        ListView list = binding.choiceList;
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, keys));
        // The match is by value, not by the shown key. For example, a selected bean ("x", "2")
        // checks the row of ("Two", "2").
        for (int i = 0; i < choices.size(); i++) {
            if (selected != null && choices.get(i).getValue().equals(selected.getValue())) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The bean itself is returned, so the caller gets both the shown key and the stored
            // value.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, choices.get(position)));
            finish();
        });
    }
}
