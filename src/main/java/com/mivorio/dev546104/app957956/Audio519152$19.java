/*
 * Runnable that removes dialog 3 and shows a toast saying track info is unavailable; a duration of
 * 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev546104.app957956;

import android.widget.Toast;

final class Audio519152$19 implements Runnable {
	final Audio519152 activity;

	Audio519152$19(Audio519152 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			1)
			.show();
	}
}
