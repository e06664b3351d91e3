package com.mivorio.dev546104.app957956;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
final class Audio519144$19 implements Runnable
{

final Audio519144 outer;

Audio519144$19(Audio519144 audio519144) {
	super();
	outer = audio519144;
}

@Override
public final void run()
{
    outer.removeDialog(3);
    Toast.makeText(outer, com.mivorio.dev546104.app957956.R.string.unable_to_get_track_info, 1).show();
}

}
