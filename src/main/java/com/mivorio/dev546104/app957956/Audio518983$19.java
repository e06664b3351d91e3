/*
 * Runnable that removes dialog 3 and shows a long toast (duration value 1 is Toast.LENGTH_LONG)
 * saying track info could not be fetched.
 */
package com.mivorio.dev546104.app957956;

import android.widget.Toast;

final class Audio518983$19 implements Runnable {
    final Audio518983 owner;

    Audio518983$19(final Audio518983 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
