package util;

import com.torrorix.pkekey.MApplication;

/** A toast where no screen is at hand. */
public class ToastUtil2 {

    public static void show(String message) {
        ToastUtil.show(MApplication.getInstance(), message);
    }
}
