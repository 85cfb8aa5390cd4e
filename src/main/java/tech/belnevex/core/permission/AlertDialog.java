/*
 * Wraps the platform's AlertDialog.Builder behind a static factory. Each setter passes its value
 * on and returns the same Builder so that calls chain, and show() builds and displays the dialog
 * in one step.
 */
package tech.belnevex.core.permission;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The dialogs of the permission requests.
 */
public final class AlertDialog {

    private AlertDialog() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {

        /**
         * The platform builder that every setter writes to; it is created once per Builder from
         * the given Context.
         */
        private final android.app.AlertDialog.Builder builder;

        Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public android.app.AlertDialog show() {
            // Returns the shown platform dialog, so that a caller can dismiss it later.
            return builder.show();
        }
    }
}
