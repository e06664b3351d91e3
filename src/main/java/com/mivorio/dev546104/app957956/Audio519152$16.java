/*
 * Passes a TrackInfoLookup result, together with the stored item, to the activity. On error codes
 * -3 or -1 it keeps the error string in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev546104.app957956;

final class Audio519152$16 implements TrackInfoLookup.ResultListener {
	final Audio519152 activity;
	final AudioItem item;

	Audio519152$16(Audio519152 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfoLookupResult result) {
		activity.onWebViewResult(item, result);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			activity.lastBadHtml = s;
			return;
		}
	}
}
