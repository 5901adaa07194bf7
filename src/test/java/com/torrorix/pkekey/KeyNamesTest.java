/*
 * Robolectric tests of the key-name screen, which finds the current device by ConnectionConfig's
 * address and DeviceConfig's user id. The first test saves a device record, renames the lock key
 * through a dialog and adds the left door to home, then checks that both survive reopening and
 * that exactly six key records exist. The second shows that without a matching record no names are
 * filled in and none can be tapped.
 */
package com.torrorix.pkekey;

import static com.torrorix.pkekey.BoxTestSupport.MAC;
import static com.torrorix.pkekey.BoxTestSupport.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.torrorix.pkekey.page.keybox.DeviceModifyKeyActivity;
import com.torrorix.pkekey.sqlite.litepalsupport.model.KDDevice;
import com.torrorix.pkekey.sqlite.litepalsupport.model.KDDeviceKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import store.DeviceConfig;
import store.DeviceStore;
import config.ConnectionConfig;

/** The six key names of the current device, from the local records. */
@RunWith(RobolectricTestRunner.class)
public class KeyNamesTest {

    /**
     * Clears ClickGuard's last tap first, so the first tap on a new screen is not dropped as too
     * fast.
     */
    private static DeviceModifyKeyActivity open() {
        BoxTestSupport.forgetTaps();
        return Robolectric.buildActivity(DeviceModifyKeyActivity.class).setup().get();
    }

    @Test
    public void keysAreMadeOnceRenamedAndAddedToHome() {
        MApplication app = MApplication.getInstance();
        new ConnectionConfig(app).setMacAddress(MAC);
        // Both the user id and the address must match the saved KDDevice for the screen to find
        // it.
        DeviceConfig.getInstance(app, "").setUserId("7");
        KDDevice device = new KDDevice(MAC, "7", "Car");
        device.save();

        DeviceModifyKeyActivity screen = open();
        // The first opening shows the default names and the add-to-home label.
        assertEquals("Lock", screen.binding.lockName.getText().toString());
        assertEquals("Right door", screen.binding.rightDoorName.getText().toString());
        assertEquals("Add to home", screen.binding.leftDoorHomeButton.getText().toString());

        screen.binding.lockName.performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Close all");
        confirm();
        assertEquals("Close all", screen.binding.lockName.getText().toString());

        screen.binding.leftDoorHomeButton.performClick();
        // Confirming the add-to-home dialog switches the button to its remove label.
        confirm();
        assertEquals("Remove from home", screen.binding.leftDoorHomeButton.getText().toString());

        // A second screen must read the names and home flags back from the stored keys.
        DeviceModifyKeyActivity reopened = open();
        assertEquals("Close all", reopened.binding.lockName.getText().toString());
        assertEquals("Remove from home", reopened.binding.leftDoorHomeButton.getText().toString());
        List<KDDeviceKey> keys = new DeviceStore().findKeysByDevice(device.getId() + "");
        // Two openings still leave six keys, so the key records are made only once.
        assertEquals(6, keys.size());
        // The fifth record, at list index 4, must now be flagged as added to home.
        assertTrue(keys.get(4).isHasAddToHome());
    }

    @Test
    public void withoutADeviceRecordNothingIsShown() {
        new ConnectionConfig(MApplication.getInstance()).setMacAddress(MAC);
        DeviceConfig.getInstance(MApplication.getInstance(), "").setUserId("7");
        DeviceModifyKeyActivity screen = open();
        // No KDDevice matches, so the lock name stays empty and has no tap handler.
        assertEquals("", screen.binding.lockName.getText().toString());
        assertFalse(screen.binding.lockName.hasOnClickListeners());
    }
}
