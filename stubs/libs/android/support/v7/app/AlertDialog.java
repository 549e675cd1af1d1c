// Stand-in for the Android Support Library's AlertDialog: the Builder wraps the framework's, with the builder methods the app calls.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Title. */
        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Message. */
        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Custom content view. */
        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        /** Positive button. */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** Negative button. */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public Dialog create() {
            // Returns the framework AlertDialog typed as a plain Dialog, whereas the library's
            // create() returns its own AlertDialog.
            return builder.create();
        }
    }
}
