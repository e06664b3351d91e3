/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long Toast.
 */
package com.mivorio.dev546104.app957956;

import android.widget.Toast;

final class Audio519177$19 implements Runnable {
    final Audio519177 audio;

    Audio519177$19(Audio519177 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
