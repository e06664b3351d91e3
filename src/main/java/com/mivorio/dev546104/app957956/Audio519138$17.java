/*
 * Fills the activity's track-info fields for one audio item from a looked-up TrackInfo, then opens
 * dialog 2 after removing dialog 3 and clearing the pending lookup.
 */
package com.mivorio.dev546104.app957956;

/** Listener for when we've retrieved track info */
final class Audio519138$17 implements TrackInfoListener {
	final Audio519138 activity;
	final AudioItem audioItem;

	Audio519138$17(final Audio519138 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog: title and description come from the audio item,
		// and artist, album and year become empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Runs only after every field has been set, so the views show this item's values rather
		// than earlier ones.
		activity.applyTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoVisibility();
		activity.showDialog(2);
	}
}
