/*
 * Fills the owner's track-info fields from loaded metadata and the item's title and description,
 * then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev546104.app957956;

final class Audio519169$17 implements PlaylistCallback {
	final Audio519169 owner;
	final AudioItem item;

	Audio519169$17(Audio519169 audio, AudioItem li) {
		owner = audio;
		item = li;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio519169.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio519169.updateTrackInfoViews(owner);
		owner.trackInfoShowing = true;
		Audio519169.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
