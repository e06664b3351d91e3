/*
 * Shows track info for one audio item without any looked-up metadata: dialog 3 is removed, only
 * title and description come from the item, the other fields are blanked, and dialog 2 is opened.
 */
package com.mivorio.dev546104.app957956;

final class Audio519137$18 implements Runnable {
	final Audio519137 activity;
	final AudioItem audioItem;

	Audio519137$18(final Audio519137 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.resetTrackInfoVisibility();

		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.applyTrackInfoViews();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
