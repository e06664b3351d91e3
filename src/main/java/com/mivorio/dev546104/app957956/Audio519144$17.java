package com.mivorio.dev546104.app957956;

/**
 * Playlist callback that removes dialog 3, fills the outer object's track-info fields from the
 * captured item and the received TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
final class Audio519144$17 implements PlaylistCallback
{

final Audio519144 outer;
final AudioItem item;

Audio519144$17(Audio519144 audio519144, AudioItem audioitem) {
	super();
	outer = audio519144;
	item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
    outer.removeDialog(3);
    Audio519144.access$5300(outer);
    outer.trackInfoTitle = item.title;
    // A null TrackInfo blanks artist, album and year, so values from an earlier item are not
    // shown.
    if(trackinfo != null)
    {
        outer.trackInfoArtist = trackinfo.artist;
        outer.trackInfoAlbum = trackinfo.album;
        outer.trackInfoYear = trackinfo.year;
    }
    else
    {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio519144.access$5100(outer);
    outer.showingTrackInfo = true;
    Audio519144.access$5500(outer);
    outer.showDialog(2);
}

}
