/*
 * Fills the track info fields of the owning Audio519175 and shows the info dialog. Title and
 * description always come from the captured track; artist, album and year come from trackinfo, or
 * become empty strings when it is null. Dialog 3 is removed first, the fields are pushed to the
 * views, and dialog 2 is shown last, after showingTrackInfo is set.
 */
package com.mivorio.dev546104.app957956;

final class Audio519175$17 implements PlaylistCallback {
    final Audio519175 outer;
    final AudioItem track;

    Audio519175$17(Audio519175 audio1, AudioItem audioitem)
    {
        outer = audio1;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = track.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoUi();
        outer.showDialog(2);
    }
}
