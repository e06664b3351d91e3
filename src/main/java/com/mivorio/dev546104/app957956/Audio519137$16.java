/*
 * Bridges a metadata fetch for one audio item back to the activity that started it, handing a
 * successful result to the activity for display.
 */
package com.mivorio.dev546104.app957956;

/** Listener for when we've retrieved track info */
final class Audio519137$16 implements MetadataFetchTask.ResultListener {
	final Audio519137 activity;
	final AudioItem audioItem;

	Audio519137$16(final Audio519137 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		activity.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(final String result, final int status) {
		// Only statuses -3 and -1 keep the error text; any other failure is dropped and
		// lastBadHtml keeps its earlier value.
		if (status == -3 || status == -1) {
			activity.lastBadHtml = result;
		}
	}
}
