/*
 * A Robolectric test of the firmware update path. The OTA screen asks the document picker for a
 * file, reads the returned zip through the content resolver and starts DfuService for the stored
 * box address. The test then runs the service directly, waits until the screen's status shows the
 * dfu_error text, and checks that the posted notification opens DfuNotificationActivity.
 */
package com.torrorix.pkekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torrorix.pkekey.page.keybox.DevicesOtaV2FireWareActivity;
import com.torrorix.pkekey.page.keybox.dfu.DfuNotificationActivity;
import com.torrorix.pkekey.page.keybox.dfu.DfuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import config.ConnectionConfig;
import no.nordicsemi.android.dfu.DfuBaseService;
import standin.KeyBoxStandIn;

/** The firmware update, started from the OTA screen with a picked file and run by DfuService. */
@RunWith(RobolectricTestRunner.class)
public class DfuServiceTest {

    @Test
    public void pickedFirmwareStartsTheUpdateForTheBoxAndTheLibrarysErrorIsShown() throws Exception {
        MApplication app = MApplication.getInstance();
        // The box is only constructed, not connected; the screen gets its address from the stored
        // connection config.
        new KeyBoxStandIn(BoxTestSupport.MAC);
        new ConnectionConfig(app).setMacAddress(BoxTestSupport.MAC);
        // The file the system's document picker hands back.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds a zip holding one 64-byte application.bin, which the resolver then serves as the
        // picked document.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("application.bin"));
            zip.write(new byte[64]);
        }
        Uri firmware = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Afirmware.zip");
        // Each open gets a fresh stream over the same bytes, so the file can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(firmware, () -> new ByteArrayInputStream(bytes.toByteArray()));

        DevicesOtaV2FireWareActivity screen = Robolectric.buildActivity(DevicesOtaV2FireWareActivity.class).setup().get();
        screen.binding.selectFileButton.performClick();
        // The file button must ask for a document with ACTION_OPEN_DOCUMENT and wait for the
        // result.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Returning RESULT_OK with the zip's Uri is what makes the screen start the service.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(firmware));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), start.getComponent().getClassName());
        // The service is aimed at the address saved in ConnectionConfig.
        assertEquals(BoxTestSupport.MAC, start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));

        // Builds the service from the started intent and delivers one start command with no flags
        // and start id 1.
        Robolectric.buildService(DfuService.class, start).create().startCommand(0, 1);
        // With an empty argument, dfu_error gives the fixed start of any error message, so
        // startsWith matches whatever error the library reports.
        String failed = screen.getString(R.string.dfu_error, "");
        // The update runs off the main thread, so the main looper is polled until the status shows
        // an error.
        BoxTestSupport.awaitMain(() -> screen.binding.statusText.getText().toString().startsWith(failed));
        System.out.println("Firmware update shows: " + screen.binding.statusText.getText());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertFalse(posted.isEmpty());
        // The notification's tap target is read back from the intent saved in its PendingIntent.
        Intent target = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(DfuNotificationActivity.class.getName(), target.getComponent().getClassName());
    }
}
