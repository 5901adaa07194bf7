/*
 * Robolectric tests of the box's function settings, parameter settings and smart PKE screens
 * against a connected KeyBoxStandIn. Each screen reads the box when it opens. Writes go through a
 * confirmation (confirm()), and the box's fields record what arrived. The size of box.received
 * before and after an action shows whether invalid input was refused without sending a command.
 * Failure codes (failNext), status-only replies (statusOnlyNext) and a dropped connection check
 * the screens' error paths.
 */
package com.torrorix.pkekey;

import static com.torrorix.pkekey.BoxTestSupport.confirm;
import static com.torrorix.pkekey.BoxTestSupport.connectedBox;
import static com.torrorix.pkekey.BoxTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.torrorix.pkekey.page.common.KeyValueChooseActivity;
import com.torrorix.pkekey.page.keybox.DeviceParamSettingsActivity;
import com.torrorix.pkekey.page.keybox.DeviceSettingFunctionActivity;
import com.torrorix.pkekey.page.keybox.SmartPkeSettingActivity;
import com.torrorix.pkekey.weidget.ECTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.KeyBoxStandIn;

/** The box's function settings, parameter settings and smart PKE switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void functionSettingsReadTheBoxAndWriteChosenDelays() {
        KeyBoxStandIn box = connectedBox();
        DeviceSettingFunctionActivity screen = Robolectric.buildActivity(DeviceSettingFunctionActivity.class).setup().get();
        idle();
        // These values come from the box's reply when the screen opens.
        assertEquals("240", screen.binding.tvSupplyDelay.getText().toString());
        assertEquals("100", screen.binding.tvKeyDownDelay.getText().toString());
        assertEquals("70", screen.binding.etDisconnectRssi.getText().toString());
        assertEquals("121", screen.binding.tvRunTime.getText().toString());

        screen.binding.tvSupplyDelay.performClick();
        // Tapping the supply delay opens KeyValueChooseActivity. The test builds that activity
        // itself from the captured intent.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        KeyValueChooseActivity chooser = Robolectric.buildActivity(KeyValueChooseActivity.class, pick).setup().get();
        ListView list = chooser.findViewById(R.id.choice_list);
        // The current value, 240, is the checked item at position 2. Choosing position 5 gives
        // 300.
        assertEquals(2, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(5);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The two activities were built apart, so the chooser's result is passed back by hand with
        // receiveResult.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("300", screen.binding.tvSupplyDelay.getText().toString());

        screen.binding.btnWriteDelay.performClick();
        confirm();
        // The box stores a tenth of the shown values: the shown 300 is written as 30, and the
        // shown 100 as 10.
        assertEquals(30, box.supplyDelay);
        assertEquals(10, box.keyDownDelay);

        // After the box reports RSSI 55, the label shows 55 followed by two bracketed values.
        box.reportRssi(55);
        idle();
        assertEquals("RSSI: 55(60/63)", screen.binding.tvRssi.getText().toString());

        int commands = box.received.size();
        // An empty disconnect RSSI gives the Please_Set_Rssi toast and sends no command.
        screen.binding.etDisconnectRssi.setText("");
        screen.binding.btnWriteRssi.performClick();
        confirm();
        assertEquals(screen.getString(R.string.Please_Set_Rssi), ShadowToast.getTextOfLatestToast());
        assertEquals(commands, box.received.size());
        // A "-" as the disconnect RSSI or the open RSSI sends nothing either, as the unchanged
        // command count after both shows.
        screen.binding.etDisconnectRssi.setText("-");
        screen.binding.btnWriteRssi.performClick();
        confirm();
        screen.binding.etOpenRssi.setText("-");
        screen.binding.btnCalibrate.performClick();
        idle();
        assertEquals(commands, box.received.size());
        // The surrounding spaces are trimmed, and the box receives 58.
        screen.binding.etOpenRssi.setText(" 58 ");
        screen.binding.btnCalibrate.performClick();
        idle();
        assertEquals(58, box.openRssi);

        // After the box drops the link, the screen shows the need_device_connected toast. By the
        // end of idle() the link reports connected.
        box.dropConnection();
        idle();
        assertEquals(screen.getString(R.string.need_device_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(MApplication.getInstance().getKeyBoxLink().isConnected());
    }

    @Test
    public void parameterSettingsShowAndWriteTheBoxParameters() {
        KeyBoxStandIn box = connectedBox();
        DeviceParamSettingsActivity screen = Robolectric.buildActivity(DeviceParamSettingsActivity.class).setup().get();
        idle();
        // The box's reply is 21 bytes, the least the screen reads.
        assertEquals("2.5", screen.binding.softwareVersionText.getText().toString());
        assertEquals("1.3", screen.binding.hardwareVersionText.getText().toString());
        assertEquals("2025-06-30", screen.binding.compileTimeText.getText().toString());
        assertFalse(screen.binding.doubleUnlockSwitch.isChecked());
        assertTrue(screen.binding.doubleTrunkSwitch.isChecked());

        // Turning the double-unlock switch on writes 1 at index 2 of the parameter bytes.
        screen.binding.doubleUnlockSwitch.setChecked(true);
        screen.binding.writeButton.performClick();
        confirm();
        assertArrayEquals(new byte[]{3, 1, 1, 1, 1, 2}, box.params);

        // The box answers the next write with failure code 0xFA, which the screen shows as the
        // no_permission toast.
        box.failNext = (byte) 0xFA;
        screen.binding.writeButton.performClick();
        confirm();
        assertEquals(screen.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());

        // interference is cleared first, so that finding it true afterwards proves the long-press
        // reset set it. The reset also puts index 2 back to 0.
        box.interference = false;
        screen.binding.resetButton.performLongClick();
        confirm();
        assertArrayEquals(new byte[]{3, 1, 0, 1, 1, 2}, box.params);
        assertTrue(box.interference);

        ECTitleBar titleBar = screen.binding.titleBar;
        // Title-bar children are reached by index: child 2 opens the function settings, and child
        // 0 finishes the screen.
        titleBar.getChildAt(2).performClick();
        assertEquals(DeviceSettingFunctionActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        idle();
        titleBar.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRaiseTimeAboveAByteWritesAndStatusOnlyRepliesAreTaken() {
        KeyBoxStandIn box = connectedBox();
        // 200 does not fit a signed byte. Writing it back unchanged as (byte) 200 shows the value
        // is carried as a full unsigned byte.
        box.params[0] = (byte) 200;
        DeviceParamSettingsActivity screen = Robolectric.buildActivity(DeviceParamSettingsActivity.class).setup().get();
        idle();
        screen.binding.doubleUnlockSwitch.setChecked(true);
        screen.binding.writeButton.performClick();
        confirm();
        assertArrayEquals(new byte[]{(byte) 200, 1, 1, 1, 1, 2}, box.params);

        // The next two replies carry status only. The write and the remote switch must take them,
        // and remoteOn still ends true.
        box.statusOnlyNext = true;
        screen.binding.writeButton.performClick();
        confirm();
        box.statusOnlyNext = true;
        // The switch is set pressed before the click, the same way tap() drives the smart PKE
        // switch.
        screen.binding.remoteSwitch.setPressed(true);
        screen.binding.remoteSwitch.performClick();
        idle();
        assertTrue(box.remoteOn);
    }

    @Test
    public void smartPkeSwitchFollowsTheBoxAndRevertsOnFailure() {
        KeyBoxStandIn box = connectedBox();
        box.smartPke = true;
        SmartPkeSettingActivity screen = Robolectric.buildActivity(SmartPkeSettingActivity.class).setup().get();
        idle();
        assertTrue(screen.binding.smartPkeSwitch.isChecked());

        // With the box's smart PKE on, the switch opens checked. A tap turns it off on both the
        // box and the switch.
        tap(screen);
        assertFalse(box.smartPke);
        assertFalse(screen.binding.smartPkeSwitch.isChecked());

        // The box refuses the next change, so the tap that would turn smart PKE on leaves the box
        // off and the switch reverts to unchecked.
        box.failNext = 0x01;
        tap(screen);
        assertFalse(box.smartPke);
        assertFalse(screen.binding.smartPkeSwitch.isChecked());
    }

    /**
     * Sets the switch pressed before the click and releases it afterwards. The idle() then lets
     * the box's reply be handled before the caller asserts.
     */
    private static void tap(SmartPkeSettingActivity screen) {
        screen.binding.smartPkeSwitch.setPressed(true);
        screen.binding.smartPkeSwitch.performClick();
        screen.binding.smartPkeSwitch.setPressed(false);
        idle();
    }
}
