/*
 * Download callback for one item: track info goes to the owner's showTrackInfo, and error text is
 * kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev546104.app957956;

final class Audio519169$16 implements ResultListener.DownloadCallback {
	final Audio519169 owner;
	final AudioItem item;

	Audio519169$16(Audio519169 audio, AudioItem li) {
		owner = audio;
		item = li;
	}

	@Override
	public final void onTrackInfo(ResultItem resultitem) {
		owner.showTrackInfo(item, resultitem);
	}

	@Override
	public final void onTrackError(String s, int i) {
		if (i == -3 || i == -1) {
			owner.lastBadHtml = s;
		}
	}
}
