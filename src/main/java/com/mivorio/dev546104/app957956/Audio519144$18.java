package com.mivorio.dev546104.app957956;

/**
 * Runnable that removes dialog 3 and shows dialog 2 with only the captured item's title and
 * description, clearing every other track-info field.
 */
final class Audio519144$18 implements Runnable
{

final Audio519144 outer;
final AudioItem item;

Audio519144$18(Audio519144 audio519144, AudioItem audioitem) {
	super();
	outer = audio519144;
	item = audioitem;
}

@Override
public final void run()
{
    outer.removeDialog(3);
    Audio519144.access$5300(outer);
    // Unlike the PlaylistCallback path, access$5500 runs here before the fields are filled.
    Audio519144.access$5500(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio519144.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}

}
