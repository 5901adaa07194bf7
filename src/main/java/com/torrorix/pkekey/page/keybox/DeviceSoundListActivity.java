/*
 * Lets the user pick one of three sounds for unlocking or for locking, preview it, and save the
 * choice into connectionConfig, with the DATA_TYPE extra deciding which: 1 for unlock, 2 for lock.
 * initViews marks the stored choice without playing it. Each tap goes through selectSound, which
 * moves the check mark and plays the preview through playSound. releasePlayer tears down the
 * player before a new one starts, when playback completes, and in onDestroy.
 */
package com.torrorix.pkekey.page.keybox;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.databinding.ActivityDeviceSoundListBinding;

public class DeviceSoundListActivity extends BaseKeyBoxDeviceActivity implements View.OnClickListener {

    public ActivityDeviceSoundListBinding binding;

    /**
     * dataType is -1 when extras exist without DATA_TYPE and 0 when there are no extras;
     * selectedSound is the index that Save writes.
     */
    public int dataType;
    public int selectedSound;
    /**
     * At most one preview player exists at a time; the field is null when no player exists.
     */
    public MediaPlayer mediaPlayer = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityDeviceSoundListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }


    @Override
    public void initViews() {
        super.initViews();

        if (getIntent() != null && getIntent().getExtras() != null) {
            dataType = getIntent().getIntExtra("DATA_TYPE", -1);
            // Only 1 loads the unlock sound; 2 and any other value load the lock sound.
            if (dataType == 1) {
                selectedSound = connectionConfig.getUnlockSound();
            } else {
                selectedSound = connectionConfig.getLockSound();
            }

            selectSound(selectedSound, false);
        }

        binding.itemSound0.setOnClickListener(this);
        binding.itemSound1.setOnClickListener(this);
        binding.itemSound2.setOnClickListener(this);
        binding.btnSave.setOnClickListener(this);
    }

    public final void playSound(int soundRes) {

        releasePlayer();

        // For each index, dataType 2 picks the lock tone and any other value picks the unlock
        // tone.
        switch (soundRes) {
            case 0:
                mediaPlayer = MediaPlayer.create(context,
                        dataType == 2 ? R.raw.closedcar : R.raw.opencar);
                // MediaPlayer.create returns null when the resource cannot be prepared, so start
                // is only called on a real player.
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                }
                break;

            case 1:
                mediaPlayer = MediaPlayer.create(context,
                        dataType == 2 ? R.raw.sound_lock_music1 : R.raw.sound_unlock_music1);
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                }
                break;

            case 2:
                mediaPlayer = MediaPlayer.create(context,
                        dataType == 2 ? R.raw.sound_lock_music2 : R.raw.sound_unlock_music2);
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                }
                break;
        }

        // Releasing on completion frees the player as soon as the preview ends; an index outside 0
        // to 2 creates no player and sets no listener.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    releasePlayer();
                }
            });
        }
    }

    public final void releasePlayer() {
        if (mediaPlayer != null) {
            // stop is called only while playing; reset and release then free the player, and
            // clearing the field makes a second call do nothing.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 选中铃声
     */
    public final void selectSound(int index, boolean sound) {
        // The index is stored even when it is outside 0 to 2, in which case all three marks are
        // hidden.
        selectedSound = index;

        switch (index) {
            case 0:
                binding.ivSelected0.setVisibility(View.VISIBLE);
                binding.ivSelected1.setVisibility(View.INVISIBLE);
                binding.ivSelected2.setVisibility(View.INVISIBLE);
                break;

            case 1:
                binding.ivSelected0.setVisibility(View.INVISIBLE);
                binding.ivSelected1.setVisibility(View.VISIBLE);
                binding.ivSelected2.setVisibility(View.INVISIBLE);
                break;

            case 2:
                binding.ivSelected0.setVisibility(View.INVISIBLE);
                binding.ivSelected1.setVisibility(View.INVISIBLE);
                binding.ivSelected2.setVisibility(View.VISIBLE);
                break;

            default:
                binding.ivSelected0.setVisibility(View.INVISIBLE);
                binding.ivSelected1.setVisibility(View.INVISIBLE);
                binding.ivSelected2.setVisibility(View.INVISIBLE);
        }

        if (sound) {
            playSound(index);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == binding.itemSound0.getId()) {
            selectSound(0, true);

        } else if (v.getId() == binding.itemSound1.getId()) {
            selectSound(1, true);

        } else if (v.getId() == binding.itemSound2.getId()) {
            selectSound(2, true);

        } else if (v.getId() == binding.btnSave.getId()) {

            // For any other dataType, nothing is saved, yet the success message still appears.
            if (dataType == 1) {
                connectionConfig.setUnlockSound(selectedSound);

            } else if (dataType == 2) {
                connectionConfig.setLockSound(selectedSound);
            }

            showSuccessMessage(getString(R.string.success));

        }
    }
}
