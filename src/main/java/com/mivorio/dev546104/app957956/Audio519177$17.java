/*
 * When track info arrives, removes dialog 3 and fills the track fields from the item and the info,
 * using empty strings for artist, album and year when the info is null. Then it refreshes the
 * texts, sets showingTrackInfo, loads the bottom ad and shows dialog 2.
 */
package com.mivorio.dev546104.app957956;

final class Audio519177$17 implements
        TrackInfoListener {
    final Audio519177 audio;

    final AudioItem item;

    Audio519177$17(Audio519177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.showAdIfOldEnough();
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.setTrackInfoTexts();

        audio.showingTrackInfo = true;

        audio.loadBottomAd();
        audio.showDialog(2);
    }
}
