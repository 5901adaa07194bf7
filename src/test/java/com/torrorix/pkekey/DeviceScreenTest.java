/*
 * Robolectric tests of the device screen, with both Bluetooth permissions granted, the adapter on
 * and the guide turned off. The first test checks that the screen scans only while resumed, stores
 * and connects to the box that advertises, then stops scanning and shows the box's address and
 * connected state. The second checks that a box advertising before the scan is found again after
 * its stored address and the link are cleared. The third taps each button and checks which screen
 * it starts.
 */
package com.torrorix.pkekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;

import com.torrorix.pkekey.page.guide.VideGuideActivity;
import com.torrorix.pkekey.page.keybox.AutoCalibrationActivity;
import com.torrorix.pkekey.page.keybox.DeviceManageOrScanActivity;
import com.torrorix.pkekey.page.keybox.DeviceModifyKeyActivity;
import com.torrorix.pkekey.page.keybox.DevicePairCenterActivity;
import com.torrorix.pkekey.page.keybox.DeviceParamSettingsActivity;
import com.torrorix.pkekey.page.keybox.DevicePasswordMenuActivity;
import com.torrorix.pkekey.page.keybox.DeviceSoundListActivity;
import com.torrorix.pkekey.page.keybox.SmartPkeSettingActivity;
import com.torrorix.pkekey.page.keymanage.RemotesManageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import store.DeviceConfig;
import config.ConnectionConfig;
import standin.KeyBoxStandIn;

/** The device screen finds the box, stores it, connects, and opens the box's screens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    private final MApplication app = MApplication.getInstance();

    @Before
    public void setUp() {
        // Both permissions are granted so the screen's scan can start without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The default adapter is reported as enabled for the screen's LE scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the guide flag off, opening the device screen does not first start the guide steps.
        DeviceConfig.getInstance(app, "keydiy_saveUser").setShowGuide(false);
    }

    /**
     * Counts the LE scans that Robolectric's shadow scanner holds as active.
     */
    private static int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void searchesUntilABoxAdvertisesThenStoresAndConnectsToIt() {
        ActivityController<DeviceManageOrScanActivity> controller = Robolectric.buildActivity(DeviceManageOrScanActivity.class).setup();
        DeviceManageOrScanActivity screen = controller.get();
        BoxTestSupport.idle();
        // Before any box is found, the screen shows the searching text and no address is stored
        // yet.
        assertEquals(screen.getString(R.string.searching_box), screen.binding.boxText.getText().toString());
        assertTrue(TextUtils.isEmpty(new ConnectionConfig(app).getMacAddress()));
        assertEquals(1, activeScans());
        // Pausing must stop the scan and resuming must start it again, giving exactly one active
        // scan.
        controller.pause();
        assertEquals(0, activeScans());
        controller.resume();
        assertEquals(1, activeScans());

        // Once the box advertises, the screen stores its address, connects through the app's link
        // and stops scanning.
        new KeyBoxStandIn(BoxTestSupport.MAC).advertise();
        BoxTestSupport.idle();
        assertEquals(BoxTestSupport.MAC, new ConnectionConfig(app).getMacAddress());
        assertTrue(app.getKeyBoxLink().isConnected());
        assertEquals(0, activeScans());
        assertEquals(BoxTestSupport.MAC, screen.binding.boxText.getText().toString());
        assertEquals(screen.getString(R.string.connected), screen.binding.stateText.getText().toString());
        StringBuilder buttons = new StringBuilder();
        // Collects the labels of the content's children from the third one on, which the cast
        // requires to be Buttons, for a printed summary.
        ViewGroup content = (ViewGroup) screen.binding.boxText.getParent();
        for (int i = 2; i < content.getChildCount(); i++) {
            buttons.append(i > 2 ? ", " : "").append(((Button) content.getChildAt(i)).getText());
        }
        // Printed only for reading in the test output; nothing is asserted on it.
        System.out.println("Device screen: " + screen.binding.boxText.getText() + " | " + screen.binding.stateText.getText()
                + " | buttons: " + buttons);
    }

    @Test
    public void aBoxAdvertisingBeforeTheScanIsFoundAgainAfterAnUnpair() {
        // The box advertises before the screen exists, so it must be found by the scan that the
        // screen starts.
        new KeyBoxStandIn(BoxTestSupport.MAC).advertise();
        ActivityController<DeviceManageOrScanActivity> screen = Robolectric.buildActivity(DeviceManageOrScanActivity.class).setup();
        BoxTestSupport.idle();
        assertTrue(app.getKeyBoxLink().isConnected());

        // Unpaired: the box is forgotten, and the screen scans again when it is back.
        screen.pause();
        // Clearing the stored address and the link while paused makes resume start a new search.
        new ConnectionConfig(app).setMacAddress("");
        app.getKeyBoxLink().clear();
        screen.resume();
        BoxTestSupport.idle();
        // The same advertisement is found again, and the address is stored a second time.
        assertEquals(BoxTestSupport.MAC, new ConnectionConfig(app).getMacAddress());
        assertTrue(app.getKeyBoxLink().isConnected());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        DeviceManageOrScanActivity screen = Robolectric.buildActivity(DeviceManageOrScanActivity.class).setup().get();
        // Pairs each button with the screen it must start; both sound buttons open the same list.
        Object[][] buttons = {
                {screen.binding.videoButton, VideGuideActivity.class},
                {screen.binding.calibrationButton, AutoCalibrationActivity.class},
                {screen.binding.paramsButton, DeviceParamSettingsActivity.class},
                {screen.binding.smartPkeButton, SmartPkeSettingActivity.class},
                {screen.binding.unlockSoundButton, DeviceSoundListActivity.class},
                {screen.binding.lockSoundButton, DeviceSoundListActivity.class},
                {screen.binding.keyNamesButton, DeviceModifyKeyActivity.class},
                {screen.binding.pairButton, DevicePairCenterActivity.class},
                {screen.binding.menuButton, DevicePasswordMenuActivity.class},
                {screen.binding.remotesButton, RemotesManageActivity.class},
        };
        for (Object[] button : buttons) {
            ((Button) button[0]).performClick();
            // Each call pops one started intent, so a tap that started an extra screen would shift
            // every later check.
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), opened.getComponent().getClassName());
            if (button[1] == DeviceSoundListActivity.class) {
                // The sound list tells the two buttons apart by DATA_TYPE, with 1 for unlock and 2
                // for lock; -1 means the extra is absent.
                assertEquals(button[0] == screen.binding.unlockSoundButton ? 1 : 2, opened.getIntExtra("DATA_TYPE", -1));
            }
        }
        // Nothing is left queued, so no tap started more than one screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
