package com.torrorix.pkekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torrorix.pkekey.page.keybox.dfu.DfuNotificationActivity;
import com.torrorix.pkekey.page.keybox.dfu.DfuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

/** Job 14: the firmware update service, started as the Nordic library starts it. */
@RunWith(RobolectricTestRunner.class)
public class DfuServiceTest {

    @Test
    public void updateNotificationOpensTheNotificationScreen() throws Exception {
        MApplication app = MApplication.getInstance();
        DfuServiceInitiator.createDfuNotificationChannel(app);
        new DfuServiceInitiator(BoxTestSupport.MAC).setZip("/no/such/firmware.zip").start(app, DfuService.class);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), start.getComponent().getClassName());

        Robolectric.buildService(DfuService.class, start).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            Thread.sleep(50);
            posted = shadowOf(manager).getAllNotifications();
        }
        assertFalse(posted.isEmpty());
        Intent target = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(DfuNotificationActivity.class.getName(), target.getComponent().getClassName());
    }
}
