/*
 * Removes dialog 3 and fills the activity's track-info fields from the captured item and the given
 * TrackInfo. It then rebuilds the text, refreshes the overlay and shows dialog 2.
 */
package com.mivorio.dev546104.app957956;

final class Audio519151$17
  implements PlaylistCallback
{
  final Audio519151 this$0;
  final AudioItem val$item;

  Audio519151$17(Audio519151 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
	
	this.this$0.setupTextOverlay();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null TrackInfo leaves artist, album and year empty rather than keeping values left by an
      // earlier item.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.fillTrackInfoText();
    this.this$0.showingTrackInfo = true;
	this.this$0.updateTextOverlay();
	this.this$0.showDialog(2);
  }
}
