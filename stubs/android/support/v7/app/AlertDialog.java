// Stand-in for the support library's AlertDialog: hands on to android.app.AlertDialog.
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

        public Builder setTitle(final int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setView(final View view) {
            builder.setView(view);
            return this;
        }

        public Builder setMessage(final String message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive button, labelled OK. */
        public Builder setPositiveButton(final DialogInterface.OnClickListener listener) {
            // The support library's version also takes the label; here it is always the
            // framework's OK.
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button, labelled Cancel. */
        public Builder setNegativeButton(final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Gives the framework dialog, not the support library's AlertDialog.
         */
        public android.app.AlertDialog create() {
            return builder.create();
        }
    }
}
