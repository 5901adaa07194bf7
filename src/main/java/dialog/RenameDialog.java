/*
 * Builds an AlertDialog with a text field prefilled by name once in the constructor. OK passes the
 * field's text, untrimmed and possibly empty, to onConfirm, an empty hook for subclasses; Cancel
 * closes without calling it.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.torrorix.pkekey.R;

/** Edits a name, prefilled with the current one; OK hands the new name to onConfirm. */
public class RenameDialog {
    private final AlertDialog dialog;

    public RenameDialog(Context context, String name) {
        EditText input = new EditText(context);
        // A null name leaves the field empty.
        input.setText(name);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.rename)
                .setView(input)
                .setPositiveButton(R.string.ok, (d, which) -> onConfirm(input.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public void onConfirm(String name) {
    }

    public void show() {
        dialog.show();
    }
}
