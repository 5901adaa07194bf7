package com.torrorix.pkekey;

import android.app.Application;
import android.content.Intent;

import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.page.keybox.DeviceManageOrScanActivity;

import org.litepal.LitePal;

/** The application: it holds the link to the key box and opens the local records. */
public class MApplication extends Application {
    private static MApplication instance;
    private KeyBoxLink keyBoxLink;
    /** While set, a link that drops is connected again (unless the app is in the background). */
    private boolean keepAlive = true;
    private boolean inBackground;

    public static MApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LitePal.initialize(this);
        keyBoxLink = new KeyBoxLink(this);
    }

    public KeyBoxLink getKeyBoxLink() {
        return keyBoxLink;
    }

    public void stopKeepAlive() {
        keepAlive = false;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /** Back to the device screen, closing the screens above it. */
    public void backToHome() {
        Intent intent = new Intent(this, DeviceManageOrScanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
