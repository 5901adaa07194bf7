/*
 * Robolectric tests of the remote-key list and the remote-control screen against a connected
 * KeyBoxStandIn, whose keys map holds slot-to-key-id entries. The first test checks three things
 * on opening the key screen: keys on the box are merged with BoxKey rows stored only on the phone,
 * and the box's keys are saved. It then learns a pressed remote, deletes a row, and learns into
 * the freed slot. The second test pairs a remote through the pairing countdown, then clears all
 * remotes through a password dialog. It checks the count shown, the loading dialogs and the stored
 * pairing key. Both tests end with a status-only reply, which must not crash.
 */
package com.torrorix.pkekey;

import static com.torrorix.pkekey.BoxTestSupport.MAC;
import static com.torrorix.pkekey.BoxTestSupport.confirm;
import static com.torrorix.pkekey.BoxTestSupport.connectedBox;
import static com.torrorix.pkekey.BoxTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrorix.pkekey.bean.RemoteKeyBean;
import com.torrorix.pkekey.page.keymanage.RemoteKeyManageActivity;
import com.torrorix.pkekey.page.keymanage.RemotesManageActivity;
import com.torrorix.pkekey.sqlite.litepalsupport.model.BoxKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import store.BoxKeyStore;
import config.ConnectionConfig;
import standin.KeyBoxStandIn;

/** The box's remote keys and its remote controls. */
@RunWith(RobolectricTestRunner.class)
public class RemotesTest {

    /**
     * RecyclerView creates child views only after it is measured and laid out, so this forces a
     * 1080x1920 layout first. getChildAt counts laid-out children, so it matches the adapter
     * position only while every row fits on screen.
     */
    private static View row(RemoteKeyManageActivity screen, int position) {
        RecyclerView list = screen.binding.rvKeys;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    @Test
    public void keyListMergesLearnsAndDeletes() {
        KeyBoxStandIn box = connectedBox();
        box.keys.put(1, "11223344");
        box.keys.put(2, "55667788");
        box.keys.put(3, "0A0B0C0D");
        // A fourth key with slot 5 exists only in the phone's store, not on the box.
        new BoxKey(5, "AABBCCDD", "", MAC).save();

        RemoteKeyManageActivity screen = Robolectric.buildActivity(RemoteKeyManageActivity.class).setup().get();
        idle();
        // The box's three keys come first and the phone-only key last. The phone-only key is
        // marked inactive, while the box's keys are active.
        assertEquals(4, screen.remoteKeys.size());
        RemoteKeyBean phoneOnly = screen.remoteKeys.get(3);
        assertEquals("AABBCCDD", phoneOnly.getBoxKey().getKeyId());
        assertFalse(phoneOnly.isActive());
        assertTrue(screen.remoteKeys.get(0).isActive());
        // The store now holds four rows for MAC, so the box's three keys were saved alongside the
        // phone-only one.
        assertEquals(4, new BoxKeyStore().findByBoxId(MAC).size());

        // Pressing a remote the box already knows makes learn mark row 0 as "Detected". The busy
        // flag ends false, the learn panel stays visible, and the box still holds 3 keys, so no
        // new slot is taken.
        box.pressRemote("11223344");
        screen.binding.btnLearn.performClick();
        idle();
        assertEquals("Detected", ((TextView) row(screen, 0).findViewById(R.id.key_state)).getText().toString());
        assertFalse(screen.busy);
        assertEquals(View.VISIBLE, screen.binding.llLearn.getVisibility());
        assertEquals(3, box.keys.size());

        // Deletes row 1 (55667788) after the confirm dialog. The list drops to 3 entries and the
        // phone-only key moves up to index 2.
        row(screen, 1).findViewById(R.id.delete_button).performClick();
        confirm();
        assertFalse(box.keys.containsValue("55667788"));
        assertEquals(3, screen.remoteKeys.size());
        assertEquals("AABBCCDD", screen.remoteKeys.get(2).getBoxKey().getKeyId());

        box.pressRemote("99AABBCC");
        screen.binding.btnLearn.performClick();
        idle();
        // The new key goes into slot 2, the one freed by the delete, not into a fourth slot.
        assertEquals("{1=11223344, 2=99AABBCC, 3=0A0B0C0D}", box.keys.toString());

        // A reply of status alone is taken without a crash.
        box.statusOnlyNext = true;
        screen.binding.btnLearn.performClick();
        idle();
    }

    /**
     * True while any shown ProgressDialog is still up. It is used to check that loading dialogs
     * are dismissed after each reply.
     */
    private static boolean loadingShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void remoteControlsPairAndClear() {
        KeyBoxStandIn box = connectedBox();
        box.keys.put(1, "11223344");
        box.keys.put(2, "55667788");
        RemotesManageActivity screen = Robolectric.buildActivity(RemotesManageActivity.class).setup().get();
        idle();
        TextView paired = screen.findViewById(R.id.paired_count_text);
        TextView countdown = screen.findViewById(R.id.countdown_text);
        // Two keys on the box give a paired count of 2.
        assertEquals("2", paired.getText().toString());

        screen.findViewById(R.id.pair_button).performClick();
        // Runs main-looper tasks one at a time, up to 20, and stops as soon as the countdown reads
        // "20s", before later countdown tasks change it.
        for (int i = 0; i < 20 && !"20s".contentEquals(countdown.getText()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("20s", countdown.getText().toString());
        ImageView animation = screen.findViewById(R.id.pairing_animation_image);
        assertEquals(View.VISIBLE, animation.getVisibility());
        assertTrue(((AnimationDrawable) animation.getDrawable()).isRunning());
        // Once the box reports a new remote, the count goes to 3, the pairing layout hides, and no
        // loading dialog remains.
        box.pairRemote("99AABBCC");
        idle();
        assertEquals("3", paired.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.pairing_layout).getVisibility());
        assertFalse(loadingShown());

        // The number of commands received so far. If it is unchanged after the short password, the
        // screen refused the password locally without sending anything.
        int commands = box.received.size();
        enterPassword(screen, "12");
        assertEquals(screen.getString(R.string.pleaseCheckPw_len6), ShadowToast.getTextOfLatestToast());
        assertEquals(commands, box.received.size());
        // A 6-digit password clears the remotes, so the count shows 0 and no loading dialog
        // remains.
        enterPassword(screen, "123456");
        assertEquals("0", paired.getText().toString());
        assertFalse(loadingShown());
        ConnectionConfig config = new ConnectionConfig(screen);
        // The screen stores the value under MAC in the "pairing_keys" preferences, formed as the
        // config's uuid, a colon, and config.deriveKey("0A1B2C3D").
        assertEquals(config.getUuid() + ":" + config.deriveKey("0A1B2C3D"),
                screen.getSharedPreferences("pairing_keys", Context.MODE_PRIVATE).getString(MAC, null));

        // A reply of status alone is taken without a crash.
        box.statusOnlyNext = true;
        screen.findViewById(R.id.pair_button).performClick();
        idle();
    }

    /**
     * Clicks clear, confirms the first prompt, and types into the latest alert dialog's custom
     * view, which this helper takes to be an EditText. It then confirms that password dialog.
     */
    private static void enterPassword(RemotesManageActivity screen, String password) {
        screen.findViewById(R.id.clear_keys_button).performClick();
        confirm();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
        confirm();
    }
}
