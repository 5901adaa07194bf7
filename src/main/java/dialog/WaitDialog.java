/*
 * Builds a message dialog with only an OK button once in the constructor; its click calls
 * onConfirm, an empty hook for subclasses, and isShowing lets callers avoid showing it twice.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.torrorix.pkekey.R;

/** Asks the user to get ready; OK calls onConfirm. */
public class WaitDialog {
    private final AlertDialog dialog;

    public WaitDialog(Context context) {
        // There is no cancel button, but back or a tap outside still closes it without calling
        // onConfirm.
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.AutoFour_Notice)
                .setPositiveButton(R.string.ok, (d, which) -> onConfirm())
                .create();
    }

    public void onConfirm() {
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }
}
