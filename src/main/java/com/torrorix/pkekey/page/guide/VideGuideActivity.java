/*
 * Lists guide videos fetched from the server for one project id and opens a tapped video's URL in
 * KdBrowsersActivity. onCreate runs initViews, which sets up the RecyclerView with a VideoAdapter
 * and reads the project id from the intent. onResume then calls loadVideos, so the list is fetched
 * again each time the screen returns to the foreground. The empty view also works as a retry
 * button, and its text shows loading, no data or error depending on the state.
 */
package com.torrorix.pkekey.page.guide;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseAppCompatActivity;
import com.torrorix.pkekey.common.network.ApiException;
import com.torrorix.pkekey.common.network.ECarService;
import com.torrorix.pkekey.common.network.EHttpResultSubscriber;
import com.torrorix.pkekey.common.network.RetrofitManager;
import com.torrorix.pkekey.common.network.RxHelper;
import com.torrorix.pkekey.common.network.bean.VideoGuideBean;
import com.torrorix.pkekey.databinding.ActivityVideoGuideBinding;
import com.torrorix.pkekey.page.common.KdBrowsersActivity;

import util.ToastUtil;

import java.util.List;
import java.util.SortedMap;

import listener.OnItemClickListener;

public class VideGuideActivity extends BaseAppCompatActivity {
    /**
     * Key of the int extra that holds the project id sent to the server as ProjectID.
     */
    public static final String DATA_FLAG = "_dataflag";
    public ActivityVideoGuideBinding binding;
    public VideoAdapter adapter;
    /**
     * Set in initViews during onCreate, so it is ready before onResume makes the first request.
     */
    public int dataFlag;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityVideoGuideBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.titleBar.titleText.setText(getString(R.string.Service_Video));
        binding.titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadVideos();
    }

    @Override
    public void initViews() {
        super.initViews();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new VideoAdapter(context, new OnItemClickListener<VideoGuideBean>() {
            @Override
            public void onItemClick(VideoGuideBean data, int position) {
                // The same intent field that supplies DATA_FLAG is reused here. Its class is
                // replaced and a url extra is added, so any extras it already carried travel along
                // to the browser page.
                if (intent != null) {
                    intent.setClass(context, KdBrowsersActivity.class);
                    intent.putExtra("url", data.getUrl());
                    startActivity(intent);
                }
            }
        });
        binding.recyclerView.setAdapter(adapter);
        // Without the extra the project id defaults to 7.
        dataFlag = intent.getIntExtra(DATA_FLAG, 7);

        binding.emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty view retries the request. The loading text is set right after
                // the request starts, and the result callbacks replace it later.
                loadVideos();
                binding.emptyText.setText(getString(R.string.EMPTY_LOADING));
            }
        });
    }

    @SuppressLint("CheckResult")
    public final void loadVideos() {
        showLoading();
        SortedMap<String, String> parms = createParams();
        parms.put("ProjectID", String.valueOf(dataFlag));
        RetrofitManager.getInstance().create(ECarService.class).getVideGuideList(buildRequest(parms))
                .compose(RxHelper.observableIO2Main(context)).subscribe(new EHttpResultSubscriber<List<VideoGuideBean>>(context) {
            @Override
            public void onSuccess(List<VideoGuideBean> videoGuideBeans) {
                hideLoading();
                // A null list and an empty list are treated alike: both show the no-data text
                // instead of the list.
                if (videoGuideBeans != null && videoGuideBeans.size() > 0) {
                    binding.emptyView.setVisibility(View.GONE);
                    adapter.setVideos(videoGuideBeans);
                } else {
                    binding.emptyView.setVisibility(View.VISIBLE);
                    binding.emptyText.setText(getString(R.string.EMPTY_NODATA));
                }
            }

            @Override
            public void onFailed(String msg) {
                binding.emptyView.setVisibility(View.VISIBLE);
                binding.emptyText.setText(getString(R.string.EMPTY_ERROR));
                // The error text stays on the empty view, which also serves as the tap target for
                // a retry.
                ToastUtil.show(VideGuideActivity.this.context, msg);
                hideLoading();
            }

            @Override
            public void onFailed(ApiException msg) {
            }
        });
    }
}
