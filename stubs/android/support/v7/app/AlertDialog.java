// Stand-in for android.support.v7.app.AlertDialog (appcompat, not served by any registry here). The dialog is
// the platform's android.app.AlertDialog; the Builder has only the members the screens call, under their
// obfuscated one-letter names: a(String) title, b(String) message, a/b(OnClickListener) positive/negative
// button with the platform's OK/Cancel text, a/b(String, OnClickListener) the same with a given text,
// a(OnCancelListener) = setOnCancelListener, a(View) custom view, a() cancelable, b() creates the dialog.
// The obfuscated android.support.v7.app.c / c.a extend these.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** setTitle */
        public Builder a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** setMessage */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setPositiveButton with the platform's "OK" */
        public Builder a(DialogInterface.OnClickListener listener) {
            return a(context.getText(android.R.string.ok), listener);
        }

        /** setNegativeButton with the platform's "Cancel" */
        public Builder b(DialogInterface.OnClickListener listener) {
            return b(context.getText(android.R.string.cancel), listener);
        }

        /** setPositiveButton */
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton */
        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** setOnCancelListener under its obfuscated name */
        public Builder a(DialogInterface.OnCancelListener listener) {
            return setOnCancelListener(listener);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** setView */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** setCancelable(true) */
        public Builder a() {
            cancelable = true;
            return this;
        }

        /** create */
        public AlertDialog b() {
            AlertDialog dialog = newDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }

        AlertDialog newDialog(Context context) {
            return new AlertDialog(context);
        }
    }
}
