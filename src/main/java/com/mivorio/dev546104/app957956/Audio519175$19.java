/*
 * Removes dialog 3 and tells the user that the track info could not be fetched.
 */
package com.mivorio.dev546104.app957956;

import android.widget.Toast;

final class Audio519175$19 implements Runnable {
    final Audio519175 outer;

    Audio519175$19(Audio519175 audio1)
    {
        outer = audio1;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
