/*
 * Wraps AlertDialog.Builder in a chainable Builder whose setters return itself, and turns View
 * click listeners into dialog button listeners. setIconType maps 1 and 2 to the failure and
 * success icons. Each button hands the clicked Button view to its listener, and a null listener
 * still lets the click close the dialog.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.torrorix.pkekey.R;

/** Builds the app's message dialogs: title, message, icon (1 failure, 2 success) and two buttons. */
public class DialogUtil {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * Any other type, such as 0, sets no icon and leaves whatever icon was set before.
         */
        public Builder setIconType(int type) {
            if (type == 1) {
                builder.setIcon(R.drawable.ic_dialog_failure);
            } else if (type == 2) {
                builder.setIcon(R.drawable.ic_dialog_success);
            }
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            builder.setPositiveButton(text, forward(listener));
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            builder.setNegativeButton(text, forward(listener));
            return this;
        }

        public AlertDialog create() {
            // Each call builds a new dialog from the same settings.
            return builder.create();
        }

        private static DialogInterface.OnClickListener forward(View.OnClickListener listener) {
            return (dialog, which) -> {
                if (listener != null) {
                    // which is the clicked button's constant, so getButton returns that exact
                    // Button; the cast holds because create builds an AlertDialog.
                    listener.onClick(((AlertDialog) dialog).getButton(which));
                }
            };
        }
    }
}
