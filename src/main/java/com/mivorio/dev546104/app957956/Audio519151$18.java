/*
 * Shows track info from the captured item alone, with artist, album and year blank, using the same
 * dialog and overlay steps as Audio519151$17.
 */
package com.mivorio.dev546104.app957956;

final class Audio519151$18
  implements Runnable
{
  final Audio519151 this$0;
  final AudioItem val$item;

  Audio519151$18(Audio519151 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.setupTextOverlay();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Blank values replace anything an earlier item left in these activity fields.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.fillTrackInfoText();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTextOverlay();
    this.this$0.showDialog(2);
  }
}
