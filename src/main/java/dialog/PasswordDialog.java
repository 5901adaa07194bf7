/*
 * Builds an AlertDialog with a numeric password field once in the constructor, and show only
 * displays it. OK passes the raw text to onPasswordEntered, which is empty here, so a subclass
 * overrides it to act on the entry; Cancel closes without calling it.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.torrorix.pkekey.R;

/** Asks for the box's six-digit password; OK hands the entry to onPasswordEntered. */
public class PasswordDialog {
    private final AlertDialog dialog;

    public PasswordDialog(Context context) {
        EditText input = new EditText(context);
        // Digits only, hidden as typed; the length is not checked here, so an entry shorter or
        // longer than six digits still reaches onPasswordEntered.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.input_password)
                .setView(input)
                .setPositiveButton(R.string.ok, (d, which) -> onPasswordEntered(input.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public void onPasswordEntered(String password) {
    }

    public void show() {
        dialog.show();
    }
}
