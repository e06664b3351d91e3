// Stand-in for android.support.v7.app.c, the obfuscated name of appcompat's AlertDialog, with its builder c.a.
// Both are the plain-named stand-ins (android.support.v7.app.AlertDialog and its Builder) under the name the
// screens call; c.a.b() creates a c.
package android.support.v7.app;

import android.content.Context;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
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
