/*
 * Removes the owner's dialog 3 and shows a long toast, using the owner as context, saying track
 * info could not be obtained.
 */
package com.mivorio.dev546104.app957956;

import android.widget.Toast;

final class Audio519169$19 implements Runnable {
	final Audio519169 owner;

	Audio519169$19(Audio519169 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
