// Stand-in for the support library's AlertDialog (its members carry obfuscated names): hands on to android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    private AlertDialog() {
    }

    /** Builds an android.app.AlertDialog. */
    public static class Builder {

        private final android.app.AlertDialog.Builder builder;

        public Builder(final Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** setTitle(int). */
        public Builder a(final int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** setView. */
        public Builder a(final View view) {
            builder.setView(view);
            return this;
        }

        /** setMessage. */
        public Builder b(final String message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive button, labelled OK. */
        public Builder a(final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button, labelled Cancel. */
        public Builder b(final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener. */
        public Builder a(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** create(). */
        public android.app.AlertDialog c() {
            return builder.create();
        }
    }
}
