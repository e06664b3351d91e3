/*
 * Fills the activity's track-info fields when a lookup finishes, then replaces dialog 3 with
 * dialog 2. Title and description always come from the item; a null trackInfo blanks artist, album
 * and year, and the shoutcast field is always cleared.
 */
package com.mivorio.dev546104.app957956;

final class Audio519139$17 implements TrackInfoListener
{
  final Audio519139 activity;
  final AudioItem item;

  Audio519139$17(Audio519139 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio519139.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio519139.access$5100(this.activity);
    // showingTrackInfo is set before access$5500 runs here, while the Runnable fallback calls it
    // before filling any field.
    this.activity.showingTrackInfo = true;
    Audio519139.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
