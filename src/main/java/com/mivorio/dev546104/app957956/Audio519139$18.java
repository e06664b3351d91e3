/*
 * Shows the track-info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast; access$5500 runs before the fields are set and showingTrackInfo is set last.
 */
package com.mivorio.dev546104.app957956;

final class Audio519139$18
  implements Runnable
{
  final Audio519139 activity;
  final AudioItem item;

  Audio519139$18(Audio519139 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio519139.access$5300(this.activity);
    Audio519139.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio519139.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
