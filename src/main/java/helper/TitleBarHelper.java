package helper;

import com.torrorix.pkekey.weidget.ECTitleBar;

import util.ClickGuard;

public class TitleBarHelper {

    /** A back tap that follows another tap too quickly is held back. */
    public static boolean shouldIntercept(ECTitleBar.TitleCallback callback) {
        return ClickGuard.isFastClick();
    }
}
