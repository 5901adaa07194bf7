/*
 * Robolectric tests of the box guide, which the device screen starts while DeviceConfig's guide
 * flag is set. walkToLastStep opens the device screen and follows each started intent into the
 * next step, tapping Next on steps one and two, then returns step three. The tests check that a
 * ticked step three clears the flag so a later launch starts nothing, that an unticked one keeps
 * the flag, and that Back only closes a step.
 */
package com.torrorix.pkekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.torrorix.pkekey.page.guide.BoxGuideNew2Activity;
import com.torrorix.pkekey.page.guide.BoxGuideNew3Activity;
import com.torrorix.pkekey.page.guide.BoxGuideNewActivity;
import com.torrorix.pkekey.page.keybox.DeviceManageOrScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import store.DeviceConfig;

/** The launcher opens the box guide while its flag is set; the guide's three steps. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Before
    public void grantBluetooth() {
        // Granted, so the launcher's scan starts no permission request of its own.
        shadowOf(MApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Pops the next activity the given one started and fails unless it has the expected class; the
     * intent is returned so the next step can be built from it.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static BoxGuideNew3Activity walkToLastStep() {
        DeviceManageOrScanActivity launcher = Robolectric.buildActivity(DeviceManageOrScanActivity.class).setup().get();
        // The guide flag is set by default, so the device screen starts step one, which is built
        // from that intent.
        BoxGuideNewActivity one = Robolectric.buildActivity(BoxGuideNewActivity.class, next(launcher, BoxGuideNewActivity.class)).setup().get();
        one.binding.nextButton.performClick();
        // Next on step one finishes it as well as starting step two.
        assertTrue(one.isFinishing());
        BoxGuideNew2Activity two = Robolectric.buildActivity(BoxGuideNew2Activity.class, next(one, BoxGuideNew2Activity.class)).setup().get();
        two.binding.nextButton.performClick();
        return Robolectric.buildActivity(BoxGuideNew3Activity.class, next(two, BoxGuideNew3Activity.class)).setup().get();
    }

    @Test
    public void tickedGuideClearsTheFlagAndTheNextLaunchStaysOnTheDeviceScreen() {
        BoxGuideNew3Activity three = walkToLastStep();
        // With the box ticked, Next must clear the guide flag as well as return to the device
        // screen.
        three.binding.checkBox.setChecked(true);
        three.binding.nextButton.performClick();
        next(three, DeviceManageOrScanActivity.class);
        assertTrue(three.isFinishing());
        assertFalse(DeviceConfig.getInstance(three, "").isShowGuide());

        // With the flag cleared, a new device screen starts no activity.
        DeviceManageOrScanActivity again = Robolectric.buildActivity(DeviceManageOrScanActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void untickedGuideKeepsTheFlag() {
        BoxGuideNew3Activity three = walkToLastStep();
        // Left unticked, Next still returns to the device screen but leaves the flag set.
        three.binding.nextButton.performClick();
        next(three, DeviceManageOrScanActivity.class);
        assertTrue(DeviceConfig.getInstance(three, "").isShowGuide());
    }

    @Test
    public void backClosesAStep() {
        // Step two is built with no intent, and Back must finish it without starting another
        // screen.
        BoxGuideNew2Activity two = Robolectric.buildActivity(BoxGuideNew2Activity.class).setup().get();
        two.binding.backButton.performClick();
        assertTrue(two.isFinishing());
        assertNull(shadowOf(two).getNextStartedActivity());
    }
}
