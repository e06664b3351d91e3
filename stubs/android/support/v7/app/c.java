// Stand-in for android.support.v7.app.c, the obfuscated name of appcompat's AlertDialog, with its builder c.a.
// Both are the plain-named stand-ins (android.support.v7.app.AlertDialog and its Builder) under the name the
// screens call; c.a.b() creates a c.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }

        // The setters answer c.a, so that a chain can be kept in a c.a variable.
        @Override
        public a a(CharSequence title) {
            super.a(title);
            return this;
        }

        @Override
        public a b(CharSequence message) {
            super.b(message);
            return this;
        }

        @Override
        public a a(DialogInterface.OnClickListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public a b(DialogInterface.OnClickListener listener) {
            super.b(listener);
            return this;
        }

        @Override
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            super.a(text, listener);
            return this;
        }

        @Override
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            super.b(text, listener);
            return this;
        }

        @Override
        public a a(DialogInterface.OnCancelListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public a a(View view) {
            super.a(view);
            return this;
        }

        @Override
        public a a() {
            super.a();
            return this;
        }

        @Override
        public c b() {
            return (c) super.b();
        }

        @Override
        AlertDialog newDialog(Context context) {
            return new c(context);
        }
    }
}
