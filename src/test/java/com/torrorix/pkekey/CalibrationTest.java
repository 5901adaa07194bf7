/*
 * Robolectric tests of the automatic RSSI calibration wizard against a connected KeyBoxStandIn and
 * a ServerStandIn. Each test walks the wizard through calibrate and then checks the values the box
 * received, the completion view and the upload the server recorded. One test seeds a gear map in
 * the connection preferences first, and another makes the box break off the calibration.
 */
package com.torrorix.pkekey;

import static com.torrorix.pkekey.BoxTestSupport.awaitMain;
import static com.torrorix.pkekey.BoxTestSupport.connectedBox;
import static com.torrorix.pkekey.BoxTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;

import com.torrorix.pkekey.page.keybox.AutoCalibrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.KeyBoxStandIn;
import standin.ServerStandIn;

/** The automatic RSSI calibration wizard. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // start returns the server, so it is created, started and kept in one step; it is stopped
        // again in tearDown.
        server = new ServerStandIn(18765).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Walks the four steps, ticking each box, and starts the calibration. */
    private static AutoCalibrationActivity calibrate() {
        // setup drives the screen through create, start and resume, and idle then runs what the
        // screen posted.
        AutoCalibrationActivity screen = Robolectric.buildActivity(AutoCalibrationActivity.class).setup().get();
        idle();
        // The first step needs no tick, while each of the next three must keep Next disabled until
        // its box is checked.
        screen.binding.nextButton.performClick();
        idle();
        for (int step = 1; step <= 3; step++) {
            assertFalse(screen.binding.nextButton.isEnabled());
            screen.binding.confirmCheckBox.setChecked(true);
            screen.binding.nextButton.performClick();
            idle();
        }
        return screen;
    }

    private void assertUpload(String open, String close) throws InterruptedException {
        // The upload finishes on another thread, so the main looper is polled until the server has
        // recorded one.
        awaitMain(() -> !server.uploads.isEmpty());
        Map<String, String> upload = server.uploads.get(0);
        // Values arrive as request parameters, so the numbers are compared as strings.
        assertEquals(open, upload.get("OpenRssi"));
        assertEquals(close, upload.get("CloseRssi"));
        assertEquals(BoxTestSupport.MAC, upload.get("DeviceID"));
    }

    @Test
    public void measuredRssiIsWrittenAndUploaded() throws Exception {
        KeyBoxStandIn box = connectedBox();
        AutoCalibrationActivity screen = calibrate();
        // Here the close value is the open value plus 3, and the completion layout must be
        // showing.
        assertEquals(45, box.openRssi);
        assertEquals(48, box.closeRssi);
        assertEquals(View.VISIBLE, screen.binding.completeLayout.getVisibility());
        assertUpload("45", "48");
    }

    @Test
    public void rssiBelowGearOneIsRaisedToIt() throws Exception {
        KeyBoxStandIn box = connectedBox();
        // A gear map whose gear 1 is 50 is written where the app reads it; commit stores it before
        // the screen opens.
        MApplication.getInstance().getSharedPreferences("connection_config", Context.MODE_PRIVATE).edit()
                .putString("rssiMapJson", "{\"gear\":{\"1\":50,\"2\":60}}").commit();
        calibrate();
        // The measured 45 is below gear 1's 50, so open is raised to 50 and close follows as 53.
        assertEquals(50, box.openRssi);
        assertEquals(53, box.closeRssi);
        assertUpload("50", "53");
    }

    @Test
    public void interruptedCalibrationFails() {
        KeyBoxStandIn box = connectedBox();
        // With the box breaking off, the screen must toast the failure text and leave its
        // calibrating flag false.
        box.interruptCalibration = true;
        AutoCalibrationActivity screen = calibrate();
        assertEquals(screen.getString(R.string.Rssi_Calibration_Fail), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.calibrating);
    }
}
