/*
 * Shows the owner's track-info dialog 2 with only the item's title and description filled and the
 * other fields empty, after removing dialog 3 and clearing earlier info.
 */
package com.mivorio.dev546104.app957956;

final class Audio519169$18 implements Runnable {
	final Audio519169 owner;
	final AudioItem item;

	Audio519169$18(Audio519169 audio, AudioItem li) {
		owner = audio;
		item = li;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio519169.clearTrackInfo(owner);
		Audio519169.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio519169.updateTrackInfoViews(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
