/*
 * Robolectric tests of the pairing screen DevicePairCenterActivity against a connected
 * KeyBoxStandIn. Each test sets the Bluetooth permissions and bond state on Robolectric's shadows,
 * then opens the screen with a boolean "DATA_FLAG" extra. Bond-state broadcasts are then sent to
 * drive the screen through a bond. Every step ends in idle(), so queued main-thread work has run
 * before the views, toasts, stored config and link state are asserted. The last test covers a box
 * reported as full, where the warning's cancel button must undo the stored MAC, the device row,
 * the bond and the link.
 */
package com.torrorix.pkekey;

import static com.torrorix.pkekey.BoxTestSupport.MAC;
import static com.torrorix.pkekey.BoxTestSupport.connectedBox;
import static com.torrorix.pkekey.BoxTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.hjq.permissions.XXPermissions;
import com.torrorix.pkekey.page.keybox.DevicePairCenterActivity;
import com.torrorix.pkekey.sqlite.litepalsupport.model.KDDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import store.DeviceConfig;
import store.DeviceStore;
import config.ConnectionConfig;
import standin.KeyBoxStandIn;

/** Pairing the phone with the box. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * setup() takes the activity through create, start and resume with the given extra. The idle()
     * that follows lets work posted during those steps finish before the caller asserts.
     */
    private static DevicePairCenterActivity open(boolean fromConnected) {
        Intent intent = new Intent(MApplication.getInstance(), DevicePairCenterActivity.class).putExtra("DATA_FLAG", fromConnected);
        DevicePairCenterActivity screen = Robolectric.buildActivity(DevicePairCenterActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Sends the same broadcast the system sends on a bond change, carrying the device and its new
     * state. The idle() afterwards runs the queued work, so the screen's receiver has acted before
     * the caller reads the views.
     */
    private static void bondState(DevicePairCenterActivity screen, BluetoothDevice device, int state) {
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    @Test
    public void grantedPermissionsBondWithTheBox() {
        KeyBoxStandIn box = connectedBox();
        // With both permissions already granted, the XXPermissions stub calls onGranted at once,
        // and no request fragment is added.
        shadowOf(MApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Makes the shadow's createBond() return true, so the bond the screen starts is accepted.
        shadowOf(box.device).setCreatedBond(true);
        DevicePairCenterActivity screen = open(false);
        // While the bond is pending, the status button stays disabled and the progress bar shows.
        assertFalse(screen.binding.statusButton.isEnabled());
        assertEquals(android.view.View.VISIBLE, screen.binding.progressBar.getVisibility());

        // BOND_BONDING sets the button to the in-progress text, and BOND_BONDED then sets it to
        // the success text.
        bondState(screen, box.device, BluetoothDevice.BOND_BONDING);
        assertEquals(screen.getString(R.string.Pair_Center_Pair_Process), screen.binding.statusButton.getText().toString());
        bondState(screen, box.device, BluetoothDevice.BOND_BONDED);
        assertEquals(screen.getString(R.string.Pair_Center_Pair_Success), screen.binding.statusButton.getText().toString());
    }

    @Test
    public void anOldBondIsGoneBeforeTheNewBondStarts() {
        KeyBoxStandIn box = connectedBox();
        shadowOf(MApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(box.device).setCreatedBond(true);
        // The device starts already bonded and listed among the adapter's bonded devices, so the
        // screen meets an existing bond on open.
        shadowOf(box.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(box.device));
        DevicePairCenterActivity screen = open(false);
        // BOND_NONE right after opening shows that the screen removed the existing bond before
        // doing anything else.
        assertEquals(BluetoothDevice.BOND_NONE, box.device.getBondState());

        // The system drops the bond and says so; only then can a new bond be made.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        // createBond() is armed again before the BOND_NONE broadcast, so the new bond the screen
        // starts on that broadcast is accepted.
        shadowOf(box.device).setCreatedBond(true);
        bondState(screen, box.device, BluetoothDevice.BOND_NONE);
        assertFalse(screen.binding.statusButton.isEnabled());
        assertEquals(android.view.View.VISIBLE, screen.binding.progressBar.getVisibility());
    }

    @Test
    public void deniedPermissionShowsItsToast() {
        // No permission is granted here, so the XXPermissions stub adds its request fragment under
        // FRAGMENT_TAG instead of calling back at once.
        connectedBox();
        DevicePairCenterActivity screen = open(false);
        Fragment request = screen.getFragmentManager().findFragmentByTag(XXPermissions.FRAGMENT_TAG);
        // Delivers the system's answer by hand. The stub routes a denied result to onDenied, which
        // is where the screen shows its toast.
        request.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The app's denial toast text, compared literally.
        assertEquals("未授予权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullBoxWarnsAndCancelUnpairs() {
        KeyBoxStandIn box = connectedBox();
        // With phones at 6, opening the screen leads it to show the ConnectNumWarning message.
        box.phones = 6;
        DeviceConfig.getInstance(MApplication.getInstance(), "").setUserId("7");
        // A KDDevice row for MAC and user "7" is saved, so the test can check that cancelling
        // deletes it.
        new KDDevice(MAC, "7", "Car").save();
        shadowOf(box.device).setCreatedBond(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(box.device));
        // Only BLUETOOTH_CONNECT is granted in this test.
        shadowOf(MApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        DevicePairCenterActivity screen = open(true);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.ConnectNumWarning), shadowOf(warning).getMessage().toString());
        // The negative button is the cancel path. After it, the stored MAC, the device rows for
        // MAC and user "7", the bond and the link connection must all be gone.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(new ConnectionConfig(screen).getMacAddress());
        assertTrue(new DeviceStore().findDevices(MAC, "7").isEmpty());
        assertEquals(BluetoothDevice.BOND_NONE, box.device.getBondState());
        assertFalse(MApplication.getInstance().getKeyBoxLink().isConnected());
    }
}
