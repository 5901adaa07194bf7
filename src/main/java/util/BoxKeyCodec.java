package util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Hex text to key bytes, and the soft keyboard of a key-entry field. */
public class BoxKeyCodec {

    /**
     * Decodes hex text into byteCount bytes; missing digits give zero bytes. "0A0B" with 2 gives
     * {0x0A, 0x0B}; a six-digit password with 3 gives its three bytes.
     */
    public static byte[] hexToBytes(String hex, int byteCount) {
        byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount && 2 * i + 1 < hex.length(); i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
