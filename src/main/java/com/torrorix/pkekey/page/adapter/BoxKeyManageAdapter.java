/*
 * Shows the box's remote keys in a RecyclerView. setData supplies the list and markDetectedKey the
 * id the box reports; both redraw every row. Each row shows order and name, a state and a delete
 * button. Taps go to the listener set on the adapter.
 */
package com.torrorix.pkekey.page.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.bean.RemoteKeyBean;
import com.torrorix.pkekey.databinding.ItemBoxKeyBinding;
import com.torrorix.pkekey.sqlite.litepalsupport.model.BoxKey;

import java.util.ArrayList;
import java.util.List;

/** The box's remote keys: order and name, active or not, the key the box detects, delete. */
public class BoxKeyManageAdapter extends RecyclerView.Adapter<BoxKeyManageAdapter.KeyHolder> {
    private final Context context;
    /**
     * The caller's list is held as given, not copied, so changes to it show at the next notify.
     */
    private List<RemoteKeyBean> keys = new ArrayList<>();
    /**
     * Null until the box reports a key; then no row matches and every row shows active or
     * inactive.
     */
    private String detectedKeyId;
    private OnKeyClickListener listener;

    public BoxKeyManageAdapter(Context context) {
        this.context = context;
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<RemoteKeyBean> keys) {
        this.keys = keys;
        notifyDataSetChanged();
    }

    /** Marks the key whose id the box reports (hex, any case). */
    public void markDetectedKey(String hexUid) {
        detectedKeyId = hexUid;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public KeyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new KeyHolder(ItemBoxKeyBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull KeyHolder holder, int position) {
        RemoteKeyBean key = keys.get(position);
        BoxKey boxKey = key.getBoxKey();
        holder.binding.keyName.setText(context.getString(R.string.key_order, boxKey.getOrder(), boxKey.getName()));
        // The detected state comes before active. For example, with detectedKeyId "a1b2" a key
        // whose id is "A1B2" shows key_detected even if it is inactive.
        int state = boxKey.getKeyId().equalsIgnoreCase(detectedKeyId) ? R.string.key_detected
                : key.isActive() ? R.string.key_active : R.string.key_inactive;
        holder.binding.keyState.setText(state);
        holder.binding.getRoot().setOnClickListener(v -> {
            // The listener is read at click time, so one set after binding still receives the tap.
            if (listener != null) listener.onItemClick(key);
        });
        holder.binding.deleteButton.setOnClickListener(v -> {
            if (listener != null) listener.onDeleteClick(key);
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    public interface OnKeyClickListener {
        void onDeleteClick(RemoteKeyBean key);

        void onItemClick(RemoteKeyBean key);
    }

    public static class KeyHolder extends RecyclerView.ViewHolder {
        final ItemBoxKeyBinding binding;

        KeyHolder(ItemBoxKeyBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
