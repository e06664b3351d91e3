/*
 * Runnable that removes dialog 3, stops playback and shows dialog 2 using only the item's title
 * and description. Artist, album, year and shoutcast are left blank because no track info is used.
 */
package com.mivorio.dev546104.app957956;

final class Audio519152$18 implements Runnable {
	final Audio519152 activity;
	final AudioItem item;

	Audio519152$18(Audio519152 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity
			.stopAudioPlayer();
		activity.dismissTrackInfoOnPrepared();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity
			.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
