/*
 * Closes dialog 3 and shows the unable_to_get_track_info message in a long toast.
 */
package com.mivorio.dev546104.app957956;

import android.widget.Toast;

final class Audio519138$19 implements Runnable {
	final Audio519138 activity;

	Audio519138$19(final Audio519138 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
