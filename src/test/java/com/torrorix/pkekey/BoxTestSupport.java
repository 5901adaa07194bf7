package com.torrorix.pkekey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import config.ConnectionConfig;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.KeyBoxStandIn;
import util.ClickGuard;

/** Test helpers: a key box the app is connected to, the main looper, dialogs. */
public final class BoxTestSupport {
    public static final String MAC = "AA:BB:CC:DD:EE:01";

    private BoxTestSupport() {
    }

    /** Forgets the last tap that ClickGuard saw, which a test before this one may have left. */
    public static void forgetTaps() {
        try {
            Field last = ClickGuard.class.getDeclaredField("lastClick");
            last.setAccessible(true);
            last.setLong(null, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A box at MAC, stored as the app's box and connected through the app's link. */
    public static KeyBoxStandIn connectedBox() {
        forgetTaps();
        KeyBoxStandIn box = new KeyBoxStandIn(MAC);
        new ConnectionConfig(MApplication.getInstance()).setMacAddress(MAC);
        MApplication.getInstance().getKeyBoxLink().connect(MAC);
        idle();
        assertTrue(MApplication.getInstance().getKeyBoxLink().isConnected());
        return box;
    }

    /** Runs what is due on the main looper, after time enough for a new tap to count. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds, while server calls finish on other threads. */
    public static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the positive button of the dialog shown last. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
