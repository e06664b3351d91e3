/*
 * Shows the info dialog for a track using only the track's own title and description, with the
 * artist, album, year and shoutcast fields left empty. Here refreshTrackInfoUi runs before the
 * fields are filled in, unlike in Audio519175$17.
 */
package com.mivorio.dev546104.app957956;

final class Audio519175$18 implements Runnable {
    final Audio519175 outer;
    final AudioItem track;

    Audio519175$18(Audio519175 audio1, AudioItem audioitem)
    {
        outer = audio1;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfoUi();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
