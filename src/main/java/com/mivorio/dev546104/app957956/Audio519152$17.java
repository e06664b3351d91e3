/*
 * Handles returned track info by removing dialog 3, stopping playback and filling the activity's
 * info fields from the item and the track info, then preparing and showing dialog 2.
 */
package com.mivorio.dev546104.app957956;

final class Audio519152$17 implements TrackInfoListener {
	final Audio519152 activity;
	final AudioItem item;

	Audio519152$17(Audio519152 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity
			.stopAudioPlayer();
		activity.infoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year in place of the
		// missing values.
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity
			.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoOnPrepared();
		activity.showDialog(2);
	}
}
