/*
 * Robolectric tests of the sound list and the device password menu. The sound test stores unlock
 * sound 2 and opens the list with DATA_TYPE 1. It then taps sound 1, which must play and be
 * marked. Saving must write 1 as the unlock sound, leave the lock sound at 0, and show the success
 * toast. The menu test opens the connected list directly. Set password leads to LoginActivity
 * until a user name is stored. The test then signs in with a padded name and checks that the menu
 * opens DeviceSetPasswordActivity.
 */
package com.torrorix.pkekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torrorix.pkekey.page.keybox.DeviceConnectedListActivity;
import com.torrorix.pkekey.page.keybox.DevicePasswordMenuActivity;
import com.torrorix.pkekey.page.keybox.DeviceSetPasswordActivity;
import com.torrorix.pkekey.page.keybox.DeviceSoundListActivity;
import com.torrorix.pkekey.page.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import store.DeviceConfig;
import config.ConnectionConfig;

/** The lock and unlock sounds, and the device menu. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndMenuTest {

    /**
     * Returns the class name of the next activity the screen started. getNextStartedActivity
     * removes that intent from the shadow's queue, so each call sees the next start.
     */
    private static String opened(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void storedSoundIsMarkedAndATappedOneIsPlayedAndSaved() {
        // Robolectric's MediaPlayer needs media info for every data source it is given. This
        // provider answers every source with a 200 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        MApplication app = MApplication.getInstance();
        new ConnectionConfig(app).setUnlockSound(2);
        Intent intent = new Intent(app, DeviceSoundListActivity.class).putExtra("DATA_TYPE", 1);
        DeviceSoundListActivity screen = Robolectric.buildActivity(DeviceSoundListActivity.class, intent).setup().get();
        // The stored unlock sound 2 is marked when the list opens.
        assertEquals(View.VISIBLE, screen.binding.ivSelected2.getVisibility());

        screen.binding.itemSound1.performClick();
        assertEquals(View.VISIBLE, screen.binding.ivSelected1.getVisibility());
        assertEquals(View.INVISIBLE, screen.binding.ivSelected2.getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.mediaPlayer).getState());

        screen.binding.btnSave.performClick();
        // Fresh ConnectionConfig objects read back what was saved: unlock sound 1, with lock sound
        // 0 left untouched.
        assertEquals(1, new ConnectionConfig(app).getUnlockSound());
        assertEquals(0, new ConnectionConfig(app).getLockSound());
        assertEquals(screen.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensTheConnectedListAndSetPasswordOnceSignedIn() {
        DevicePasswordMenuActivity menu = Robolectric.buildActivity(DevicePasswordMenuActivity.class).setup().get();
        menu.binding.connectedListItem.performClick();
        assertEquals(DeviceConnectedListActivity.class.getName(), opened(menu));

        // No user is stored yet, so set password opens LoginActivity instead.
        menu.binding.setPasswordItem.performClick();
        Intent login = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // An empty name gives the user_name_empty toast, and the login screen stays open.
        signIn.binding.signInButton.performClick();
        assertEquals(signIn.getString(R.string.user_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        // The spaces are trimmed. "driver" is stored as the user id in the "keydiy_saveUser"
        // DeviceConfig, and the login screen finishes.
        signIn.binding.userNameEdit.setText(" driver ");
        signIn.binding.signInButton.performClick();
        assertTrue(signIn.isFinishing());
        assertEquals("driver", DeviceConfig.getInstance(menu, "keydiy_saveUser").getUserId());
        // With a user id stored, the same item now opens DeviceSetPasswordActivity.
        menu.binding.setPasswordItem.performClick();
        assertEquals(DeviceSetPasswordActivity.class.getName(), opened(menu));
    }
}
