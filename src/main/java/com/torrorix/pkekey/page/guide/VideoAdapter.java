/*
 * RecyclerView adapter that shows each guide video as a rounded cover image with a name. Taps
 * report the row's current item and position to an optional listener. The list starts empty, and
 * setVideos replaces it whole and rebinds every row. The inflater and the Glide options are built
 * lazily on first use and then shared by all rows.
 */
package com.torrorix.pkekey.page.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.common.network.bean.VideoGuideBean;
import com.torrorix.pkekey.databinding.HolderVideoItemBinding;

import util.DensityUtil;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;

import listener.OnItemClickListener;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {
    public LayoutInflater inflater;
    public Context context;
    /**
     * setVideos stores the caller's list itself rather than a copy, so the adapter and the caller
     * share one list.
     */
    public List<VideoGuideBean> videos;
    public RequestOptions requestOptions;
    public OnItemClickListener<VideoGuideBean> listener;
    /**
     * Cover height in pixels, computed only by the two-argument constructor; the one-argument
     * constructor leaves it at 0 and leaves listener null. For example, on a 1080 px wide screen
     * where 26 dp converts to 78 px, the height is (1080 − 78) × 0.514 = 515.028, truncated to
     * 515.
     */
    public int itemHeight;

    public VideoAdapter(Context context) {
        this.context = context;
        this.videos = new ArrayList<>();
    }

    public VideoAdapter(Context context, OnItemClickListener<VideoGuideBean> listener) {
        this.context = context;
        this.listener = listener;
        this.videos = new ArrayList<>();

        // cover height follows the available item width at a fixed ratio
        itemHeight = (int) ((context.getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(context, 26.0F)) * 0.514);
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Created from the stored context on the first call and reused by every later holder.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        HolderVideoItemBinding holder = HolderVideoItemBinding.inflate(inflater, parent, false);
        return new VideoHolder(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoHolder holder, int position) {
        VideoGuideBean video = videos.get(position);
        // Built once, on the first bind, with a 10 dp radius on all four corners, then shared by
        // every later bind.
        if (requestOptions == null) {
            requestOptions = new RequestOptions()
                    .transform(new GranularRoundedCorners(DensityUtil.dp2px(context, 10), DensityUtil.dp2px(context, 10),
                            DensityUtil.dp2px(context, 10), DensityUtil.dp2px(context, 10)));
        }
        // The cast needs the cover's parent to be a FrameLayout. The height is set on every bind,
        // so recycled rows also get the computed size.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.binding.coverImage.getLayoutParams();
        layoutParams.height = itemHeight;
        holder.binding.coverImage.setLayoutParams(layoutParams);
        // The default video picture shows while the cover loads and stays if the load fails.
        Glide.with(context).load(video.getCover_image()).apply(requestOptions).placeholder(R.mipmap.pic_default_video)
                .error(R.mipmap.pic_default_video).into(holder.binding.coverImage);
        // The position is read when the tap happens, not at bind time, so a moved row reports
        // where it is now; a tap while the row has no position (before the next layout) is dropped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(videos.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                }
            }
        });
        holder.binding.nameText.setText(video.getName());
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    /**
     * A null list is ignored and the current rows stay. Any other list, even an empty one,
     * replaces the data and rebinds all rows.
     */
    public void setVideos(List<VideoGuideBean> videos) {
        if (videos != null) {
            this.videos = videos;
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps the item binding so the bind code can reach the cover and name views directly.
     */
    public static class VideoHolder extends RecyclerView.ViewHolder {
        public HolderVideoItemBinding binding;

        public VideoHolder(HolderVideoItemBinding holder) {
            super(holder.getRoot());
            this.binding = holder;
        }
    }
}
