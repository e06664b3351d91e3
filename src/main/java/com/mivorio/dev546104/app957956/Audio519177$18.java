/*
 * Shows the same track dialog without fetched info: it takes the title and description from the
 * item and blanks the other fields. Unlike the listener, it loads the bottom ad before setting the
 * fields.
 */
package com.mivorio.dev546104.app957956;

final class Audio519177$18 implements Runnable {
    final Audio519177 audio;

    final AudioItem item;

    Audio519177$18(Audio519177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.showAdIfOldEnough();
        audio.loadBottomAd();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.setTrackInfoTexts();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
